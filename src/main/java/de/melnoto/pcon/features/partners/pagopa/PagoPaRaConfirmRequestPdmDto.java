/*
 * Payment id and receipt format, read from the request's "pago" object.
 */
package de.melnoto.pcon.features.partners.pagopa;

record PagoPaRaConfirmRequestPdmDto( //
        Long paymentID, //
        Short receiptFormat) {
}
