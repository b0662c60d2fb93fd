package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Represents a payment response from the Brain Behind (BRB) system.
 * Contains information about the payment status and optional receipt.
 *
 */
@JsonIgnoreProperties({"Date", "__type"})
record PaymentResponseBrbDto(
        String status,
        Optional<String> message,
        Optional<String> receipt,
        @JsonProperty("RequestID")
        String requestId,
        Optional<String> error
) {
    /**
     * Creates a new {@link PaymentResponseBrbDto} instance from JSON properties.
     * Handles Base64 decoding of message and receipt fields.
     *
     * @param status the payment status
     * @param messageRaw the raw (Base64-encoded) message, may be null
     * @param receiptRaw the raw (Base64-encoded) receipt, may be null
     * @param requestId the request identifier
     * @param error the optional error message
     * @return a new {@link PaymentResponseBrbDto} instance
     */
    @JsonCreator
    public static PaymentResponseBrbDto fromJson(
            @JsonProperty("status") String status,
            @JsonProperty("message") @JsonDeserialize(converter = Base64ToUtf16StringJacksonConvertor.class) String messageRaw,
            @JsonProperty("receipt") @JsonDeserialize(converter = Base64ToUtf16StringJacksonConvertor.class) String receiptRaw,
            @JsonProperty("RequestID") String requestId,
            @JsonProperty("error") Optional<String> error) {

        return new PaymentResponseBrbDto(
                status,
                Optional.ofNullable(messageRaw),
                Optional.ofNullable(receiptRaw),
                requestId,
                error
        );
    }

    /**
     * Gets the request identifier.
     *
     * @return the request ID
     */
    @JsonProperty("RequestID")
    public String requestId() {
        return requestId;
    }
}
