package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Brain Behind always returns an object with single property <i>d</i> containing the actual response object.
 * This record helper resolves the deserialization discrepancy so that the actual response is not weirdly nested in our
 * domain.
 * @param d response
 */
record BrbQrCodeResponseWDto(@JsonProperty("d") BrbQrCodeResponseDto d) {
}
