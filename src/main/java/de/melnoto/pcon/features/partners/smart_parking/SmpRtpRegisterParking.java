/*
 * Runs the Smart Parking registration real-time request. It reads the Pdm entity, that area's
 * Smart Parking config and the "smartPark" local object from the context. When a licence plate is
 * present, it posts a start-parking request with basic auth and returns the partner's status and
 * body. Without a plate no call is made and a 202 result with a message is returned instead.
 */
package de.melnoto.pcon.features.partners.smart_parking;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.node.ObjectNode;

/**
 * Registers a parking in Smart Parking.
 */
@Component
class SmpRtpRegisterParking implements RealTimeRequest {

	private static final Logger log = LoggerFactory.getLogger(SmpRtpRegisterParking.class);

	private final SmpService configService;
	private final RestClient restClient;

	SmpRtpRegisterParking(SmpService configService, @Qualifier("wc3rdPartyApi") RestClient restClient) {
		this.configService = configService;
		this.restClient = restClient;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.SMART_PARKING_REGISTER;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		final Pdm pdm = ctx.findPdmEntity();
		final SmpConfigDto config = configService.fetchConfigRtr(pdm.getZone().getArea());
		// The context must hold an SmpRegisterRequestPdm under the key "smartPark".
		final SmpRegisterRequestPdm pdmRequest = ctx.getLocalObject("smartPark", SmpRegisterRequestPdm.class);

		// A null or blank plate takes the skip branch, so fromPdmRequest and the HTTP call run
		// only with a plate.
		if (StringUtils.isNotBlank(pdmRequest.lpn())) {
			final SmpRegisterRequestSmp smpRequest = SmpRegisterRequestSmp.fromPdmRequest(pdmRequest, pdm, config.zones());

			// The builder passed to the lambda is ignored, so the URI depends only on the area's
			// configured base URL plus api/v1/StartParking.
			ResponseEntity<ObjectNode> response = restClient.post()
					.uri((builder) -> UriComponentsBuilder.fromUriString(config.baseUrl())
							.pathSegment("api", "v1", "StartParking")
							.build().toUri())
					.contentType(MediaType.APPLICATION_JSON)
					.headers(h -> h.setBasicAuth(config.userName(), config.password()))
					.body(smpRequest)
					.retrieve()
					.toEntity(ObjectNode.class);

			// Reached only after retrieve() returned, i.e. for 2xx replies.
			log.info("Payment registered to SmartParking");

			var result = new HashMap<String, Object>();
			result.put("httpStatus", response.getStatusCode().value());
			result.put("body", response.getBody());
			return result;
		} else {
			log.info("Registration to SmartParking was skipped because LPN is not available");

			// Uses the same two keys as the success path, so callers read both results the same
			// way.
			return Map.of(
					"httpStatus", HttpStatus.ACCEPTED.value(),
					"body", Map.of("Message", "Skipped, LPN is not available"));
		}

	}

}
