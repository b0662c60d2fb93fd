package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Brain Behind account balance request payload.
 * @param cardId Card identifier, such as number, QR code, wallet id etc.
 * @param terminalId Terminal identifier.
 */
record BalanceRequestBrbDto(
        @JsonProperty("CardID") String cardId,
        @JsonProperty("TerminalID") String terminalId
) {
}
