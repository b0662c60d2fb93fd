/*
 * Receipt request from a terminal; offset and length select a slice and default to 0 and 100000.
 */
package de.melnoto.pcon.features.partners.pagopa;

import org.jspecify.annotations.Nullable;

record PagoPaPaymentReceiptRequestPdmDto(
                String paymentId,
                String format,
                @Nullable Integer offset,
                @Nullable Integer length) {
}
