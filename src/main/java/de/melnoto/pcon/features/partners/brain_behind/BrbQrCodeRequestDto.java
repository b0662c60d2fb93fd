/*
 * Request body for a QR-code card transaction, written under the root name "req" when root
 * wrapping is enabled.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

@JsonRootName("req")
record BrbQrCodeRequestDto(
        @JsonProperty("IntegratorId") Integer integratorId,
        @JsonProperty("RequestId") String requestId,
        @JsonProperty("DateTime") OffsetDateTime dateTime,
        @JsonProperty("TerminalId") String terminalId,
        @JsonProperty("UseCase") String useCase,
        @JsonProperty("CardId") String cardId,
        @JsonProperty("Amount") Integer amount,
        @JsonProperty("ServiceId") Integer serviceId,
        @JsonProperty("PIN") String pin,
        @JsonProperty("AdditionalData") @Nullable String additionalData
        ) {

    /**
     * Each call gets a fresh random request id and the current time with offset. The use case is
     * fixed to "consume", the amount to 1, the PIN to empty and the additional data to null, which
     * that field allows.
     */
    public static BrbQrCodeRequestDto createRequest(String cardId, String terminalId, int integratorId, int serviceId) {
        return new BrbQrCodeRequestDto(
                integratorId,
                UUID.randomUUID().toString(),
                OffsetDateTime.now(),
                terminalId,
                "consume",
                cardId,
                1,
                serviceId,
                "",
                null
        );
    }

}
