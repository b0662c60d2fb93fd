/*
 * Turns a BRB payment response into id, display and print fields; NON_ABSENT leaves empty
 * Optionals and nulls out of the written JSON.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_ABSENT)
record PaymentResponsePdmDto(
        String id,
        Optional<String> display,
        Optional<String> print
) {

    public static PaymentResponsePdmDto of(PaymentResponseBrbDto src) {
        return new PaymentResponsePdmDto(src.requestId(), src.message(), src.receipt());
    }
}
