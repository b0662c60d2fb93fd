package de.melnoto.pcon.features.partners.pagopa;

/**
 * @param paymentId  la chiave dell'oggetto payment richiamato
 */
record PagoPaPaymentStatusRequestDto(
        String paymentId) {
}
