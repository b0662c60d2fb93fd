package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Wrapper for payment response DTOs from the BRB system.
 * Handles deserialization of responses wrapped in a "d" object.
 *
 */
@JsonIgnoreProperties({"Date", "__type"})
record PaymentResponseBrbWDto(
        PaymentResponseBrbDto d
) {
}
