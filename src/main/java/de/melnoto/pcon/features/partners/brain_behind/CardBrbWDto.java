package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wrapper class for carrier struct from Brain Behind API.
 */
record CardBrbWDto (
    @JsonProperty("d") CardBrbDto d
)
{
    /**
     * Null when the response lacks "d". Callers treat that as an empty response.
     */
    @JsonProperty("d")
    public CardBrbDto d() {
        return d;
    }
}
