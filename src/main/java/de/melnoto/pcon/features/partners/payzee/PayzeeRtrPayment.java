/*
 * Real-time request that posts a payment for an existing Payzee booking. It reads the booking id,
 * plate, transaction id, local transaction time and an integer amount from the context. It gets
 * the area's bearer token, sends these values as JSON to the Payment path and returns only the
 * HTTP status.
 */
package de.melnoto.pcon.features.partners.payzee;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.common.token_manager.Oauth2TokenManager;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class PayzeeRtrPayment implements RealTimeRequest {
	private static final Logger log = LoggerFactory.getLogger(PayzeeRtrPayment.class);
	private final PayzeeConfigService configService;
	private final Oauth2TokenManager tokenManager;
	private final RestClient restClient;

	PayzeeRtrPayment(
		PayzeeConfigService configService,
		Oauth2TokenManager tokenManager,
		@Qualifier("wc3rdPartyApi") RestClient restClient) {
		this.configService = configService;
		this.tokenManager = tokenManager;
		this.restClient = restClient;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.PAYZEE_PAYMENT;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		Pdm pdm = ctx.findPdmEntity();
		var pdmTimeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
		var lpn = ctx.getLocalString("lpn");
		var bookingId = ctx.getLocalString("bookingId");
		var transactionId = ctx.getLocalString("transactionId");
		// Unlike the on-street request, this time is converted to UTC: 10:00 in a +02:00 zone is
		// sent as 08:00Z.
		var transactionTime = LocalDateTime.parse(ctx.getLocalString("transactionTime"))
			.atZone(pdmTimeZone)
			.toOffsetDateTime()
			.atZoneSameInstant(ZoneOffset.UTC);
		// Converts minor units to a decimal, so an amount of 1250 with scale 2 becomes 12.50.
		var amount = BigDecimal.valueOf(ctx.getLocalInteger("amount"))
			.scaleByPowerOfTen(-ctx.getMonetaryScale());

		var area = pdm.getZone().getArea();
		var config = this.configService.fetchConfigRtr(area);
		// The token id includes the config version, so a token from an older configuration is not
		// picked up.
		var token = this.tokenManager.getAuthToken(config.createTokenId(area), () -> new PayzeeOauth2ClientFlow(config));
		var uri = UriComponentsBuilder.fromUriString(config.apiBase())
			.pathSegment("Payment")
			.encode()
			.build()
			.toUri();
		// Map.of rejects null values, so the booking id, plate and transaction id must all be set.
		var body = Map.<String, Object>of(
			"bookingId", bookingId,
			"deviceId", Integer.toString(pdm.getId()),
			"plateNumber", lpn,
			"transactionId", transactionId,
			"transactionTime", transactionTime.toString(),
			"transactionAmount", amount
		);


		log.trace("Requesting payzee payment");
		var responseMap = new LinkedHashMap<String, Object>();
		ResponseEntity<Void> response = this.restClient.post()
			.uri(uri)
			.headers(h -> h.setBearerAuth(token))
			.contentType(MediaType.APPLICATION_JSON)
			.body(body)
			.retrieve()
			.toEntity(Void.class);


		// The device gets only the status code, since the call reads no body.
		responseMap.put("httpStatus", response.getStatusCode().value());
		return responseMap;
	}

}
