/*
 * JSON body posted to the confirm endpoint; the payment id travels in the URL path instead.
 */
package de.melnoto.pcon.features.partners.pagopa;

record PagoPaPaymentConfirmRequestDto(
        Boolean paymentSucceeded,
        String paymentMode,
        String receiptFormat) {
}
