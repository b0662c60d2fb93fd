package de.melnoto.pcon.features.partners.tranzila;

import java.math.BigDecimal;

/**
 * Request model of the Tranzila reverse pay request coming from the client.
 *
 * @param terminalName name of the tranzila terminal
 * @param referenceTxnId transaction ID of the original CC payment request
 * @param authorizationNumber authorization number received from original CC payment
 * @param expireMonth expiration month of the credit card
 * @param expireYear expiration year of the credit card
 * @param cardNumber bin above 6 digits of credit card number
 * @param amount payment amount which has to be scale by power of 10
 * @param nonce nonce used for the request authentication
 */
record TranzilaPdmPayReverseRequest(String terminalName,
                                    long referenceTxnId,
                                    String authorizationNumber,
                                    int expireMonth,
                                    int expireYear,
                                    String cardNumber,
                                    BigDecimal amount,
                                    String nonce

) {
}
