/*
 * Real-time request that reports an on-street parking payment to Payzee. It reads the plate, the
 * transaction id, the local start, end and transaction times and an integer amount from the
 * context. It maps the device's zone to its configured Payzee zone code and gets the area's bearer
 * token. It then posts a JSON body to the OnstreetPayment path and returns only the HTTP status.
 */
package de.melnoto.pcon.features.partners.payzee;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.common.token_manager.Oauth2TokenManager;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.ObjectMapper;

@Component
class PayzeeRtrOnStreetPayment implements RealTimeRequest {
	private static final Logger log = LoggerFactory.getLogger(PayzeeRtrOnStreetPayment.class);
	private final PayzeeConfigService configService;
	private final Oauth2TokenManager tokenManager;
	private final RestClient restClient;
	private final ObjectMapper objectMapper;

	PayzeeRtrOnStreetPayment(
		PayzeeConfigService configService,
		Oauth2TokenManager tokenManager,
		@Qualifier("wc3rdPartyApi") RestClient restClient,
		ObjectMapper objectMapper) {
		this.configService = configService;
		this.tokenManager = tokenManager;
		this.restClient = restClient;
		this.objectMapper = objectMapper;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.PAYZEE_PAYMENT_ON_STREET;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		Pdm pdm = ctx.findPdmEntity();
		var pdmTimeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
		var lpn = ctx.getLocalString("lpn");
		var transactionId = ctx.getLocalString("transactionId");
		// Local times are read as the area's wall-clock time and sent with its offset. For
		// example, 10:00 in a +02:00 zone becomes 10:00+02:00.
		var startTime = LocalDateTime.parse(ctx.getLocalString("startTime"))
			.atZone(pdmTimeZone)
			.toOffsetDateTime();
		var endTime = LocalDateTime.parse(ctx.getLocalString("endTime"))
			.atZone(pdmTimeZone)
			.toOffsetDateTime();
		// transactionTime is optional and falls back to the start time.
		var transactionTime = ctx.getLocalStringO("transactionTime")
			.map(t -> LocalDateTime.parse(t).atZone(pdmTimeZone).toOffsetDateTime())
			.orElse(startTime);
		// The amount arrives in minor units, so 250 with a monetary scale of 2 becomes 2.50.
		var amount = BigDecimal.valueOf(ctx.getLocalInteger("amount"))
			.scaleByPowerOfTen(-ctx.getMonetaryScale());

		var area = pdm.getZone().getArea();
		var config = this.configService.fetchConfigRtr(area);

		// Takes the config entry whose rtbId equals the device's zone id. No matching entry, or a
		// null Payzee id, gives an empty code.
		String payzeeZoneId = config.zones()
			.stream()
			.filter(z -> Objects.equals(z.rtbId(), pdm.getZone().getId()))
			.findAny()
			.flatMap(z -> Optional.ofNullable(z.parId()))
			.orElse("");
		// A missing mapping only logs a warning, and the payment is still posted with an empty
		// zoneCode.
		if (StringUtils.isBlank(payzeeZoneId)) {
			log.atWarn().setMessage("RTB's {} has no mapping to Payzee").addArgument(() -> LoggerUtils.log(pdm.getZone())).log();
		}
		var token = this.tokenManager.getAuthToken(config.createTokenId(area), () -> new PayzeeOauth2ClientFlow(config));

		var uri = UriComponentsBuilder.fromUriString(config.apiBase())
			.pathSegment("OnstreetPayment")
			.encode()
			.build()
			.toUri();
		// Map.of throws on null values, so the plate and the transaction id must be present.
		// deviceId is the device's entity id as a string.
		var body = Map.<String, Object>of(
			"deviceId", Integer.toString(pdm.getId()),
			"zoneCode", payzeeZoneId,
			"plateNumber", lpn,
			"startTime", startTime.toString(),
			"endTime", endTime.toString(),
			"transactionId", transactionId,
			"transactionTime", transactionTime.toString(),
			"transactionAmount", amount
		);

		// The supplier delays JSON serialization of the body until trace logging is enabled.
		log.atTrace().setMessage("Requesting payzee on-street payment: {}")
			.addArgument(() -> objectMapper.writeValueAsString(body))
			.log();

		var responseMap = new LinkedHashMap<String, Object>();
		ResponseEntity<Void> response = this.restClient.post()
			.uri(uri)
			.headers(h -> h.setBearerAuth(token))
			.contentType(MediaType.APPLICATION_JSON)
			.body(body)
			.retrieve()
			.toEntity(Void.class);


		// Only the status code is returned, since the reply is read as having no body.
		responseMap.put("httpStatus", response.getStatusCode().value());
		return responseMap;
	}
}
