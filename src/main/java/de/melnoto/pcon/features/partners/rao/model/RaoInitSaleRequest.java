/*
 * Sale start request data; saleTs carries an offset, while begin is a local date-time with no
 * zone.
 */
package de.melnoto.pcon.features.partners.rao.model;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

public record RaoInitSaleRequest(
		String companyId, String articleId, String reseller,
		Integer quantity, String lpn, String transactionId,
		String penaltyNumber, OffsetDateTime saleTs, LocalDateTime begin) {

}
