/*
 * Init request, both read from the terminal and posted on once debitAmount is rescaled to
 * hundredths.
 */
package de.melnoto.pcon.features.partners.pagopa;

record PagoPaPaymentInitRequestDto(
                String terminalCode,
                String navCode,
                Long debitAmount,
                String pagoPaDomainId) {
}
