package de.melnoto.pcon.features.partners.tranzila;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Used on the Presentation and Domain Model levels.
 *
 * @param index related to payment index
 * @param token a token to represent the payment card, can be used in future payments
 * @param transactionResult response with transaction part(Only amount, statusMessage, customerReceipt and issuerAuthNum
 */
record TranzilaPayResponsePdm(
        String index,
        String token,
        TransactionResultPdm transactionResult
) {
    /**
     * Selected receipt fields for frontend use.
     * Receipt fields with other names are dropped.
     */
    private static final Set<String> ALLOWED_RECEIPT_FIELDS =
            Set.of("Tran Date and Time", "Issuer Auth Num", "Entry Mode", "Amount");

    /**
     * Factory method which constructs the PDM response from the Tranzila response.
     *
     * @param tranzila tranzila response type as it was received from the
     *                 tranzila API
     * @return a PDM response this application layers understands
     */
    public static TranzilaPayResponsePdm fromTranzila(TranzilaPayResponse tranzila) {

        // A response without transaction_result fails here with a NullPointerException.
        TransactionResult rawResult = tranzila.transactionResult();

        // A missing receipt list becomes empty, so the PDM always carries a non-null list.
        List<CustomerReceipt> customerReceipt = Optional
                .ofNullable(rawResult.customerReceipt())
                .orElse(List.of());

        // Only exact, case-sensitive matches on the four allowed names pass. Tranzila's order is
        // kept, and repeated names stay repeated.
        List<CustomerReceiptPdm> filteredReceipt =
                customerReceipt
                        .stream()
                        .filter(field -> ALLOWED_RECEIPT_FIELDS.contains(field.name()))
                        .map(field -> new CustomerReceiptPdm(field.name(), field.value()))
                        .toList();

        TransactionResultPdm result = new TransactionResultPdm(
                rawResult.amount(),
                rawResult.statusMessage(),
                filteredReceipt,
                rawResult.issuerAuthNum(),
                rawResult.expDate(),
                rawResult.cardNumber(),
                rawResult.statusCode()
        );

        return new TranzilaPayResponsePdm(tranzila.index(), tranzila.token(), result);
    }
}
