/*
 * Models the balance reply found in the "d" field: the account list under CU_Guthaben_Array, a PIN
 * flag, and the status and error fields. The Date, RequestID and __type properties are ignored on
 * input.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

/**
 * Data transfer record representing fields of card balance answer from brain behind API.
 */
@JsonIgnoreProperties({"Date", "RequestID", "__type"})
@JsonInclude(JsonInclude.Include.NON_NULL)
record CardBrbDto (
        @JsonProperty("CU_Guthaben_Array") List<AccountBrbDto> accounts,
        @JsonProperty("PIN") boolean pin,
        boolean valid,
        Optional<String> errorMessage,
        Optional<String> errorCode
){
    // Jackson builds the record through this constructor. valid is true only for the exact status
    // "OK", so a null status gives false. Absent error fields become empty Optionals rather than
    // null.
    @JsonCreator
    public CardBrbDto(
            @JsonProperty("CU_Guthaben_Array") List<AccountBrbDto> accounts,
            @JsonProperty("PIN") boolean pin,
            @JsonProperty("status") String status,
            @JsonProperty("errorMessage") String errorMessage,
            @JsonProperty("errorCode") String errorCode) {
        this(accounts, pin, "OK".equals(status), Optional.ofNullable(errorMessage), Optional.ofNullable(errorCode));
    }

    @JsonProperty("CU_Guthaben_Array")
    public List<AccountBrbDto> accounts() {
        return accounts;
    }

    @JsonProperty("PIN")
    public boolean pin() {
        return pin;
    }
}
