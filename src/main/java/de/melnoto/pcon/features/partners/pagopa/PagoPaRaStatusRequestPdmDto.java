/*
 * Carries the payment id whose status an RA_Payment_Status request queries.
 */
package de.melnoto.pcon.features.partners.pagopa;

record PagoPaRaStatusRequestPdmDto(Long paymentID) {
}
