package de.melnoto.pcon.features.partners.tranzila;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

/**
 * Transaction part of the Tranzila reverse pay response.
 *
 * @param processorResponseCode processor response code
 * @param transactionId transaction ID of the refund request
 * @param responseCvv CVV X (ignore), M 902 error
 * @param responseId response of credit refund, possible responses: 000 002
 * @param confirmationCode confirmation code of original credit payment
 * @param tempRef transaction ID of the original credit payment
 * @param dbfIsForeign response produces the value of 0
 * @param authNumber 902 error
 * @param cardTypeName (card type)
 * @param currencyCode currency code (ILS, USD, EUR...)
 * @param expiryMonth expiry month of the credit card as two digits
 * @param expiryYear expiry year of the credit card as four digits
 * @param paymentPlan 1 CC
 * @param creditCardOwnerId ID of the owner of the credit card
 * @param cardIssuer (Visa)
 * @param cardAquirer (obsolte?)
 * @param last4 4 last digis of credit card
 * @param cardMask 902 error
 * @param cardLocality 902 error
 */
record ReverseTransactionResult(@JsonProperty("processor_response_code") String processorResponseCode,
                                                @JsonProperty("transaction_id") String transactionId,
                                                @JsonProperty("transaction_resource") int transactionResource,
                                                @JsonProperty("Responsecvv") String responseCvv,
                                                @JsonProperty("Responseid") String responseId,
                                                @JsonProperty("ConfirmationCode") String confirmationCode,
                                                @JsonProperty("Tempref") String tempRef,
                                                BigDecimal amount,
                                                @JsonProperty("DBFIsForeign") String dbfIsForeign,
                                                @JsonProperty("auth_number") String authNumber,
                                                @JsonProperty("card_type") String cardType,
                                                @JsonProperty("card_type_name") String cardTypeName,
                                                @JsonProperty("currency_code") String currencyCode,
                                                @JsonProperty("expiry_month") String expiryMonth,
                                                @JsonProperty("expiry_year") String expiryYear,
                                                @JsonProperty("payment_plan") String paymentPlan,
                                                @JsonProperty("credit_card_owner_id") String creditCardOwnerId,
                                                @JsonProperty("card_issuer") String cardIssuer,
                                                @JsonProperty("cardaquirer") String cardAquirer,
                                                String token,
                                                @JsonProperty("last_4") String last4,
                                                @JsonProperty("card_mask") String cardMask,
                                                @JsonProperty("card_locality") String cardLocality,
                                                @JsonProperty("txn_type") String txnType,
                                                @JsonProperty("tranmode") String tranMode
                          ) {
}
