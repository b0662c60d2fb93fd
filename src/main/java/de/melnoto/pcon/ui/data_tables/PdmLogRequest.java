package de.melnoto.pcon.ui.data_tables;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A data table request for a Pdm log.
 */
public class PdmLogRequest extends LogbookDataTableRequest {
    /**
     * Filter catalog ids.
     */
    @JsonProperty("cat")
    private List<Short> catalogs = List.of();

    @Override
    @JsonIgnore
    public String cacheKeyCount() {
        // PDM selection, time range and sorted catalog ids (null values are joined as empty strings)
        String keySource = StringUtils.join(new Serializable[]{this.getPdmSelector(), this.getTimeFrom(), this.getTimeTo(),
                this.getCatalogs().stream().map(String::valueOf).sorted().collect(Collectors.joining(",", "[", "]"))});

        // The key is "l" followed by the unsigned hex hash in upper case, e.g. a hash of -1 gives
        // "lFFFFFFFF".
        return "l" + Integer.toUnsignedString(keySource.hashCode(), 16).toUpperCase();
    }

    // GETTER & SETTER


    public List<Short> getCatalogs() {
        return catalogs;
    }

    /**
     * Null becomes an empty list, so cacheKeyCount can stream the catalogs without a null check.
     */
    public void setCatalogs(List<Short> catalogs) {
        this.catalogs = Objects.requireNonNullElse(catalogs, List.of());
    }
}
