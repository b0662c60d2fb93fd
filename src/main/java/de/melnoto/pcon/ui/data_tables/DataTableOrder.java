package de.melnoto.pcon.ui.data_tables;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Ordering information of a data table request.
 */
public record DataTableOrder(
        int column,

        @JsonProperty("dir")
        String direction,
        String name
) {
    /**
     * @return "desc" if the direction is "desc" (ignoring case), otherwise "asc".
     */
    public String direction() {
        // Null, empty or any value except "desc" (in any case) yields "asc", so callers only ever
        // see these two strings.
        if (direction == null) {
            return "asc";
        }
        return direction.equalsIgnoreCase("desc") ? "desc" : "asc";
    }
}
