/*
 * Real-time request that forwards an abort-sale call to RAO. It finds the area through the calling
 * Pdm's zone, calls fetchConfigRtr for it before any HTTP traffic, then POSTs the local "body"
 * object as received to {url}/api/rao/sale/abort. The result map holds either httpStatus and RAO's
 * body, on success and on HTTP error replies alike, or ERC 3 with a message when the call fails
 * without a reply.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrAbortSale implements RealTimeRequest {

	private final RestClient restClient;
	private final RaoConfigService raoConfigService;
	private final RaoProperties raoProps;

	public RaoRtrAbortSale(@Qualifier("wc3rdPartyApi") RestClient restClient,
						   RaoConfigService raoConfigService, RaoProperties raoProps) {
		this.restClient = restClient;
		this.raoConfigService = raoConfigService;
		this.raoProps = raoProps;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RAO_ABORT_SALE;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		var area = ctx.global().getPdm().getZone().getArea();
		raoConfigService.fetchConfigRtr(area);

		// The body is forwarded without being converted to a typed model.
		var iniSaleRequest = ctx.getLocalObject("body", Object.class);

		try {
			var uri = UriComponentsBuilder.fromUriString(raoProps.getUrl())
					.pathSegment("api", "rao", "sale", "abort")
					.build().toUri();

			var confirmSateResponse = restClient.post()
					.uri(uri)
					.body(iniSaleRequest)
					.retrieve()
					.body(Object.class);

			// A null response body is replaced by an empty string, because Map.of rejects null
			// values.
			return Map.of("httpStatus", 200, "body", confirmSateResponse != null ? confirmSateResponse : "");

		} catch (RestClientResponseException e) {
			// Non-2xx replies pass through with RAO's status code and raw body text.
			return Map.of("httpStatus", e.getStatusCode().value(), "body", e.getResponseBodyAsString());
		} catch (RestClientException e) {
			// Other client failures, such as connection problems, become ERC 3 with the message of
			// the deepest cause.
			return Map.of("ERC", 3, "ERM", e.getMostSpecificCause().getMessage());
		}
	}
}
