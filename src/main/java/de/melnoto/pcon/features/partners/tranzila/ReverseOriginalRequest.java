package de.melnoto.pcon.features.partners.tranzila;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Original request data of the Tranzila reverse pay API call.
 *
 * @param terminalName of Tranzila terminal
 * @param txnType set value to credit
 * @param referenceTxnId transaction ID of original CC payment
 * @param authorizationNumber CC authorization number of original payment
 * @param expireMonth expiry month of credit card as two digits
 * @param expireYear expiry year of credit card as four digits
 * @param cardNumber BIN above 6 digits of credit card number
 * @param items items of the reverse transaction
 */
record ReverseOriginalRequest(@JsonProperty("terminal_name") String terminalName,
                              @JsonProperty("txn_type") String txnType,
                              @JsonProperty("reference_txn_id") int referenceTxnId,
                              @JsonProperty("authorization_number") String authorizationNumber,
                              @JsonProperty("expire_month") int expireMonth,
                              @JsonProperty("expire_year") int expireYear,
                              @JsonProperty("card_number") String cardNumber,
                              List<ReverseItem> items
) {
}
