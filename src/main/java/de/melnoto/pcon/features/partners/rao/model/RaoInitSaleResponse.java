/*
 * Sale start result with offset-based start and end times; PdmInitSaleResponse.fromRao converts it
 * for the device, and null fields are dropped from JSON.
 */
package de.melnoto.pcon.features.partners.rao.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.OffsetDateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record RaoInitSaleResponse(
		String status, OffsetDateTime startDate, OffsetDateTime endDate,
		Double price, String ticketNumber, String transactionId,
		String message, String error) {

}
