package de.melnoto.pcon.ui.data_tables;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.melnoto.pcon.model.AlertType;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A data table request for status messages.
 */
public class StatusRequest extends LogbookDataTableRequest {
    /**
     * Filter alert types.
     */
    private Collection<AlertType> alerts = List.of();

    /**
     * Filter status message numbers.
     */
    private Collection<Short> statusNumbers = List.of();

    @Override
    @JsonIgnore
    public String cacheKeyCount() {
        // PDM selection, time range, sorted alert types and sorted status numbers
        String keySource = StringUtils.join(new Serializable[]{this.getPdmSelector(), this.getTimeFrom(), this.getTimeTo(),
                this.getAlerts().stream().map(String::valueOf).sorted().collect(Collectors.joining(",", "[", "]")),
                this.getStatusNumbers().stream().map(String::valueOf).sorted().collect(Collectors.joining(",", "[", "]"))});

        // Same form as PdmLogRequest, with prefix "s".
        return "s" + Integer.toUnsignedString(keySource.hashCode(), 16).toUpperCase();
    }

    // GETTER & SETTER

    public Collection<AlertType> getAlerts() {
        return alerts;
    }

    /**
     * Null becomes an empty list, so cacheKeyCount can stream without a null check.
     */
    public void setAlerts(Collection<AlertType> alerts) {
        this.alerts = Objects.requireNonNullElse(alerts, List.of());
    }

    public Collection<Short> getStatusNumbers() {
        return statusNumbers;
    }

    public void setStatusNumbers(Collection<Short> statusNumbers) {
        this.statusNumbers = Objects.requireNonNullElse(statusNumbers, List.of());
    }
}
