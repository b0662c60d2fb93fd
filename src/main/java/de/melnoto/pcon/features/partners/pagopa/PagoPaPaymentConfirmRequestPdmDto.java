/*
 * Confirm request as a terminal sends it.
 */
package de.melnoto.pcon.features.partners.pagopa;

record PagoPaPaymentConfirmRequestPdmDto(
        String paymentId,
        Boolean paymentSucceeded,
        String paymentMode,
        String receiptFormat) {

    /**
     * Drops paymentId, which PagoPaRtrConfirmPayment puts into the URL path.
     */
    public PagoPaPaymentConfirmRequestDto toPago() {
        return new PagoPaPaymentConfirmRequestDto(paymentSucceeded(), paymentMode(), receiptFormat());
    }
}
