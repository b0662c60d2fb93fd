/*
 * Mirrors a RaoInitSaleResponse for the device side, with the start and end instants turned into
 * local date-times of the device's time zone and serialized under the names from and to. Null
 * fields are left out of the JSON.
 */
package de.melnoto.pcon.features.partners.rao.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record PdmInitSaleResponse(
		String status,
		@JsonProperty("from") LocalDateTime startDate,
		@JsonProperty("to") LocalDateTime endDate,
		Double price,
		String ticketNumber, String transactionId,
		String message, String error) {

	/**
	 * Copies every field unchanged except the two timestamps, which DateTimeUtils.toLocalDateTime
	 * converts using pdmTimeZone.
	 */
	public static PdmInitSaleResponse fromRao(RaoInitSaleResponse rao, ZoneId pdmTimeZone) {
		return new PdmInitSaleResponse(
				rao.status(),
				DateTimeUtils.toLocalDateTime(rao.startDate(), pdmTimeZone),
				DateTimeUtils.toLocalDateTime(rao.endDate(), pdmTimeZone),
				rao.price(),
				rao.ticketNumber(), rao.transactionId(),
				rao.message(), rao.error());
	}
}
