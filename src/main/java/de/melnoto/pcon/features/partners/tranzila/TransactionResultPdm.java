package de.melnoto.pcon.features.partners.tranzila;

import java.util.List;

/**
 * Used on the Presentation and Domain Model levels.
 *
 * @param amount transaction amount
 * @param statusMessage status message for the tranzila error code
 * @param customerReceipt transaction receipt items(only entry mode,
 *                        tran date and time, amount and auth num will be shown)
 * @param issuerAuthNum response from issuer
 * @param expDate expiration date of credit card
 * @param cardNumber credit card number
 * @param statusCode current tranzila error code
 */
record TransactionResultPdm(
        int amount,
        String statusMessage,
        List<CustomerReceiptPdm> customerReceipt,
        String issuerAuthNum,
        String expDate,
        String cardNumber,
        Integer statusCode) {
}
