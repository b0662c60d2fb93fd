/*
 * JSON shape of a card check answer: a validity flag plus an identification block.
 */
package de.melnoto.pcon.features.partners.feratel;

import com.fasterxml.jackson.annotation.JsonProperty;

record FeratelCheckResponse(
        @JsonProperty("valid") boolean cardValid,
        @JsonProperty("identification") FeratelCheckResponseIdentification
                identification) {
}
