package de.melnoto.pcon.features.partners.tranzila;

/**
 * Used on the Presentation and Domain Model levels.
 *
 * @param transactionId ID of the transaction report
 * @param confirmationCode confirmation code of original credit payment
 * @param cardMask 902 error
 */
record ReverseTransactionResultPdm(String transactionId,
                                   String confirmationCode,
                                   String cardMask) {
}
