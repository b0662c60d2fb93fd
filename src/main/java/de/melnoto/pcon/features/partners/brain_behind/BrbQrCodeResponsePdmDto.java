/*
 * Reshapes a QR-code response for the PDM: message goes to diplay, receipt to print and program
 * name to program. NON_ABSENT leaves null values and empty Optionals out of the JSON.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_ABSENT)
record BrbQrCodeResponsePdmDto(
        Integer statusCode,
        String statusText,
        Optional<String> diplay,
        Optional<String> print,
        Optional<String> program
) {

    public static BrbQrCodeResponsePdmDto from(BrbQrCodeResponseDto bb) {
        return new BrbQrCodeResponsePdmDto(
                bb.statusCode(),
                bb.statusText(),
                bb.message(),
                bb.receipt(),
                bb.programName()
        );
    }
}
