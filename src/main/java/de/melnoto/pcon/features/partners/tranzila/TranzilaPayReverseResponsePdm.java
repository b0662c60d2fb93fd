package de.melnoto.pcon.features.partners.tranzila;

/**
 * Response model for the Tranzila pay reverse transaction (post refund).
 *
 * @param errorCode code for the current tranzila error
 * @param message describes whether the refund finished successfully or if there was an error
 * @param transactionResult response with transaction part
 */
record TranzilaPayReverseResponsePdm(
        Integer errorCode,
        String message,
        ReverseTransactionResultPdm transactionResult
) {
    /**
     * Factory method which constructs the PDM response from the Tranzila response.
     *
     * @param tranzila tranzila response type as it was received from the
     *                 tranzila API
     * @return a PDM response this application layers understands
     */
    public static TranzilaPayReverseResponsePdm fromTranzila(TranzilaPayReverseResponse tranzila) {

        // transaction_result may be absent when the refund is rejected. Only the transaction ID,
        // confirmation code and card mask reach the PDM.
        ReverseTransactionResult rawResult = tranzila.transactionResult();

        ReverseTransactionResultPdm result = rawResult == null ? null : new ReverseTransactionResultPdm(
                rawResult.transactionId(),
                rawResult.confirmationCode(),
                rawResult.cardMask()
        );

        // An absent error_code is deserialized into the int as 0 and is then boxed.
        return new TranzilaPayReverseResponsePdm(tranzila.errorCode(), tranzila.message(), result);
    }
}
