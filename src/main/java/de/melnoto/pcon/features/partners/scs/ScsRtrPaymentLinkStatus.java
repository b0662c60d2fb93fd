/*
 * Forwards the request object held in the execution context to the partner's payment-link status
 * endpoint and returns the reply as a map. The body and optional language both come from
 * PdmReqParts, and the map always holds "httpStatus" and "body".
 */
package de.melnoto.pcon.features.partners.scs;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.node.ObjectNode;

@Component
public class ScsRtrPaymentLinkStatus implements RealTimeRequest {

	private final RestClient restClient;

	/**
	 * Base URL of the partner API, with a default used when the property is unset; the status path
	 * is appended to it on every call.
	 */
	@Value("${pcon.partner.scs.url:https://api.parking-pilot.com}")
	private String apiUrl;

	public ScsRtrPaymentLinkStatus(@Qualifier("wc3rdPartyApi") RestClient restClient) {
		this.restClient = restClient;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.SCS_PAYMENT_LINK_STATUS;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {

		// The context must already hold an ObjectNode as its local object; PdmReqParts splits it
		// into the body to send and an optional language.
		ObjectNode pdmReqRaw = ctx.getLocalObject(ObjectNode.class);
		PdmReqParts pdmReq = PdmReqParts.fromReq(pdmReqRaw);

		// With the default base this yields the base plus /payment/v3/payment-link/status.
		URI apiUri = UriComponentsBuilder
				.fromUriString(apiUrl)
				.pathSegment("payment", "v3", "payment-link", "status")
				.build().toUri();

		ResponseEntity<ObjectNode> rsp = restClient.post()
				.uri(apiUri)
				.header("X-Api-Key", "YOUR_API_KEY")
				.header("Accept-Encoding", "identity") // request an uncompressed response
				.headers(h -> pdmReq.language()
						.ifPresent(lang -> h.add("Accept-Language", lang)))
				.body(pdmReq.body())
				.retrieve()
				.toEntity(ObjectNode.class);

		// Non-2xx statuses make retrieve() throw; an empty body is sent as null.
		var result = new HashMap<String, Object>();
		result.put("httpStatus", rsp.getStatusCode().value());
		result.put("body", rsp.getBody());
		return result;
	}
}
