/*
 * Converts a partner card into the PDM form. It copies the PIN flag and maps each account, in
 * order, with the given scale; the account list is written under "acc".
 */
package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Custom Card structure of PDM API.
 */
@JsonInclude
record CardPdmDto (
        boolean pin,
        @JsonProperty("acc") List<AccountPdmDto> accounts
){
    public static CardPdmDto of(CardBrbDto bbCard, int pdmScale) {
        return new CardPdmDto(bbCard.pin(),
                bbCard.accounts().stream().map(a -> AccountPdmDto.of(a, pdmScale)).toList());
    }

    @JsonProperty("acc")
    public List<AccountPdmDto> accounts() {
        return accounts;
    }
}
