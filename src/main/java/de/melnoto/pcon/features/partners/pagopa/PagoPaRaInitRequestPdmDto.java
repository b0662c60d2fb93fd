/*
 * Domain id, navCode and debit amount, read for an RA_Init request.
 */
package de.melnoto.pcon.features.partners.pagopa;

import java.math.BigDecimal;

record PagoPaRaInitRequestPdmDto( //
        String pagopaDomainID, //
        String navCode, //
        BigDecimal debitAmount) {
}
