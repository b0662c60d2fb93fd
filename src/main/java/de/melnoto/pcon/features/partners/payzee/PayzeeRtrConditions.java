/*
 * Real-time request that asks Payzee for a plate's parking conditions at a device and returns them
 * to the device. It loads the area's config and gets a bearer token cached under the area and
 * config version. It then sends a GET to the Conditions path and converts the reply: times go into
 * the area's local time and amounts into integer minor units.
 */
package de.melnoto.pcon.features.partners.payzee;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.common.token_manager.Oauth2TokenManager;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToIntFunction;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class PayzeeRtrConditions implements RealTimeRequest {
	private final PayzeeConfigService configService;
	private final Oauth2TokenManager tokenManager;
	private final RestClient restClient;

	PayzeeRtrConditions(
		PayzeeConfigService configService,
		Oauth2TokenManager tokenManager,
		@Qualifier("wc3rdPartyApi") RestClient restClient) {
		this.configService = configService;
		this.tokenManager = tokenManager;
		this.restClient = restClient;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.PAYZEE_CONDITIONS;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		Pdm pdm = ctx.findPdmEntity();
		var date = ctx.global().getDatTim();
		// Payzee gets the request time in UTC. For example, 10:00+02:00 is sent as 08:00Z.
		var dateZ = date.withOffsetSameInstant(ZoneOffset.UTC);
		var lpn = ctx.getLocalString("lpn");
		var locale = ctx.getLocalString("locale");
		var pdmTimeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());

		var area = pdm.getZone().getArea();
		var config = this.configService.fetchConfigRtr(area);
		// The token id is payzee/<areaId>/<version>, so each saved config change leads to a new
		// token id.
		var token = this.tokenManager.getAuthToken(config.createTokenId(area), () -> new PayzeeOauth2ClientFlow(config));
		// https://sta.hardware-api.payzee.ch/api/v1/Parking/Paymachine
		var uri = UriComponentsBuilder.fromUriString(config.apiBase())
			.pathSegment("Conditions")
			.queryParam("deviceId", pdm.getNumber())
			.queryParam("parkingAreaId", pdm.getZone().getArea().getId())
			.queryParam("plateNumber", lpn)
			.queryParam("date", dateZ.toString())
			.queryParam("locale", locale)
			.encode()
			.build()
			.toUri();
		ResponseEntity<PayzeeConditionsResponse> response = this.restClient.get()
			.uri(uri)
			.headers(h -> h.setBearerAuth(token))
			.retrieve()
			.toEntity(PayzeeConditionsResponse.class);

		// With a monetary scale of 2, a fee of 3.50 becomes 350. intValue drops any digits past
		// the scale, so 3.505 also gives 350.
		ToIntFunction<BigDecimal> scaleMonetaryValue = v -> v.scaleByPowerOfTen(ctx.getMonetaryScale()).intValue();
		// An empty body gives a null response entry. A present body needs all seven fields to be
		// non-null, because Map.of and atZoneSameInstant reject nulls.
		Map<String, Object> responseForPdm = Optional.ofNullable(response.getBody())
			.map(rb -> Map.<String, Object>of(
				"bookingId", rb.bookingId(),
				"startTime", rb.startTime().atZoneSameInstant(pdmTimeZone).toLocalDateTime(),
				"endTime", rb.endTime().atZoneSameInstant(pdmTimeZone).toLocalDateTime(),
				"transactionFee", scaleMonetaryValue.applyAsInt(rb.transactionFee()),
				"totalCost", scaleMonetaryValue.applyAsInt(rb.totalCost()),
				"parkingFee", scaleMonetaryValue.applyAsInt(rb.parkingFee()),
				"graceDuration", rb.graceDuration()
			))
			.orElse(null);
		// responseForPdm may be null, which Map.of does not accept
		var result = new LinkedHashMap<String, Object>();
		// The device receives the HTTP status code next to the mapped body.
		result.put("httpStatus", response.getStatusCode().value());
		result.put("response", responseForPdm);
		return result;
	}

}
