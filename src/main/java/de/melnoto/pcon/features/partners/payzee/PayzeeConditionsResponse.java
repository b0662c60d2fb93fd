/*
 * Holds Payzee's conditions reply that PayzeeRtrConditions reads: booking id, offset times, fees
 * and grace duration.
 */
package de.melnoto.pcon.features.partners.payzee;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

record PayzeeConditionsResponse(
	String bookingId,
	OffsetDateTime startTime,
	OffsetDateTime endTime,
	BigDecimal transactionFee,
	BigDecimal totalCost,
	BigDecimal parkingFee,
	Integer graceDuration
) {
}
