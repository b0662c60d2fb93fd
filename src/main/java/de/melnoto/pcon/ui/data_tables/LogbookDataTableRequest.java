package de.melnoto.pcon.ui.data_tables;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcontrol.ui.controller.UiConvertHelper;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;

/**
 * Base class for all data table requests to a logbook.
 */
public abstract class LogbookDataTableRequest extends DataTableRequest {
    /**
     * The filter time (from).
     */
    @JsonProperty("timeFilterFrom")
    private LocalDateTime timeFrom;

    /**
     * The filter time (to).
     */
    @JsonProperty("timeFilterTo")
    private LocalDateTime timeTo;

    /**
     * Selected PDM ids.
     */
    @JsonProperty(value = "pdm", required = false)
    private List<Integer> pdmIds;

    /**
     * A string that expresses the PDM selection.
     */
    @JsonProperty(value = "pdms", required = false)
    private String pdmSelector;

    /**
     * Whether the rows should be counted.
     */
    @JsonProperty("countRows")
    private Boolean countRows;

    /**
     * User timezone id. It is not read from the JSON request.
     */
    @JsonIgnore
    private ZoneId userTimeZone;
    
    public LocalDateTime getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(LocalDateTime timeFrom) {
        this.timeFrom = timeFrom;
    }

    public LocalDateTime getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(LocalDateTime timeTo) {
        this.timeTo = timeTo;
    }

    /**
     * pdmIds and pdmSelector are both optional and are null when absent from the request.
     */
    public List<Integer> getPdmIds() {
        return pdmIds;
    }

    public void setPdmIds(List<Integer> pdmIds) {
        this.pdmIds = pdmIds;
    }

    public String getPdmSelector() {
        return pdmSelector;
    }

    public void setPdmSelector(String pdmSelector) {
        this.pdmSelector = pdmSelector;
    }

    /**
     * Never filled from JSON. The server must set it before makeOffsetTimeFrom or makeOffsetTimeTo
     * is called.
     */
    public ZoneId getUserTimeZone() {
        return userTimeZone;
    }

    public void setUserTimeZone(ZoneId userTimeZone) {
        this.userTimeZone = userTimeZone;
    }

    /**
     * Boxed, so an absent countRows arrives as null; unboxing it directly would throw.
     */
    public Boolean getCountRows() {
        return countRows;
    }

    public void setCountRows(Boolean countRows) {
        this.countRows = countRows;
    }

    /**
     * Reads the naive timeFrom as a local time in userTimeZone and turns it into an offset time.
     */
    @JsonIgnore
    public OffsetDateTime makeOffsetTimeFrom() {
        return UiConvertHelper.from(timeFrom, userTimeZone);
    }

    @JsonIgnore
    public OffsetDateTime makeOffsetTimeTo() {
        // The upper bound uses a separate helper from the lower bound, with the same user time
        // zone.
        return UiConvertHelper.to(timeTo, userTimeZone);
    }

    /**
     * @return The cache key for the row count of this request.
     */
    @JsonIgnore
    public abstract String cacheKeyCount();
}
