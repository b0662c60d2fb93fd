/*
 * Response of a QR-code transaction, built by Jackson through the static creator. The creator
 * decodes the Base64 receipt and message into UTF-8 text and wraps receipt, message and program
 * name in Optionals, so absent fields become empty. The type, time, version, service and
 * additional data fields are ignored.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.Optional;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonRootName("d")
@JsonIgnoreProperties({"__type", "DateTime", "Version", "ServiceID", "AdditionalData"})
record BrbQrCodeResponseDto(
        @JsonProperty("IntegratorID") String integratorId,
        @JsonProperty("RequestID") String requestId,
        @JsonProperty("Receipt") Optional<String> receipt,
        @JsonProperty("Message") Optional<String> message,
        @JsonProperty("ProgramName") Optional<String> programName,
        @JsonProperty("StatusCode") Integer statusCode,
        @JsonProperty("StatusText") String statusText
) {
    // Null values for the three optional fields become Optional.empty(). Ids, status code and
    // status text are taken as they are and may be null.
    @JsonCreator
    public final static BrbQrCodeResponseDto fromJson(
            @JsonProperty("IntegratorID") String integratorId,
            @JsonProperty("RequestID") String requestId,
            @JsonProperty("Receipt") @JsonDeserialize(converter = Base64ToUtf8StringJacksonConvertor.class) String receipt,
            @JsonProperty("Message") @JsonDeserialize(converter = Base64ToUtf8StringJacksonConvertor.class) String message,
            @JsonProperty("ProgramName") String programName,
            @JsonProperty("StatusCode") Integer statusCode,
            @JsonProperty("StatusText") String statusText
    ) {
        return new BrbQrCodeResponseDto(
                integratorId,
                requestId,
                Optional.ofNullable(receipt),
                Optional.ofNullable(message),
                Optional.ofNullable(programName),
                statusCode,
                statusText
        );
    }


}
