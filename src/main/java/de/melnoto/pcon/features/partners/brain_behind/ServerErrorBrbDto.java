package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a server error response from the Brain Behind (BRB) system.
 *
 */
record ServerErrorBrbDto(
        @JsonProperty("Message") String message,
        @JsonProperty("StackTrace") String stackTrace,
        @JsonProperty("ExceptionType") String exceptionType
) {
}
