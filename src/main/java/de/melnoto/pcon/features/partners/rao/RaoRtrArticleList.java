/*
 * Real-time request that pages through one company's articles in RAO, filtered by zone and town.
 * It needs a companyId in the local "filter" object and picks the zone filter from the request or,
 * failing that, from the area's configured mapping for the calling Pdm's zone. It adds the
 * configured town filter when RaoUtils.createCompletePair returns one. It then GETs
 * {url}/api/rao/articles/companies/{companyId} with those filters and optional skip and limit.
 * RAO's body is passed through unchanged, and its Data-Hash and Stream-* headers are copied into a
 * "headers" entry.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.rao.model.RaoArticleCompanySelectorPdm;
import de.melnoto.pcon.features.partners.rao.model.RaoArticlesSingleCompanyResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrArticleList implements RealTimeRequest {

	private final RestClient restClient;
	private final RaoConfigService raoConfigService;
	private final RaoProperties raoProps;

	RaoRtrArticleList(@Qualifier("wc3rdPartyApi") RestClient restClient,
			RaoConfigService raoConfigService, RaoProperties raoProps) {
		this.restClient = restClient;
		this.raoConfigService = raoConfigService;
		this.raoProps = raoProps;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RAO_ARTICLE_LIST;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		var area = ctx.global().getPdm().getZone().getArea();
		// Here the configuration is used: its zones, zoneIdProperty and town settings drive the
		// filters.
		var raoCfg = raoConfigService.fetchConfigRtr(area);

		var pdmFilterReq = ctx.getLocalObject("filter", RaoArticleCompanySelectorPdm.class);

		// Checked before any HTTP call; a blank or missing companyId throws instead of returning
		// an error map.
		if(StringUtils.isBlank(pdmFilterReq.companyId())) {
			throw new IllegalStateException("CompanyId must be provided.");
		}

		// Zone of the calling Pdm. For example, zone id 12 with a configured entry {rtbId 12,
		// raoId "Z-5"} and zoneIdProperty "address" yields the pair (address, Z-5), which is used
		// only when the request supplies no pair of its own.
		var zoneId = ctx.findPdmEntity().getZone().getId();
		// "address" option from raoCfg.zones().raoId
		var zoneFilterCfg = raoCfg.zones().stream().filter(z -> Objects.equals(z.rtbId(), zoneId))
				.findAny()
				.map(z -> Pair.of(raoCfg.zoneIdProperty(), z.raoId()));

		// from request (authorization)
		var zoneFilterUser = RaoUtils.createCompletePair(pdmFilterReq.zoneKey(), pdmFilterReq.zoneValue());

		// prefer the zone filter coming from the request
		Optional<Pair<String, String>> zoneFilter = zoneFilterUser.or(() -> zoneFilterCfg);

		// always filter by town from configuration
		Optional<Pair<String, String>> townFilter = RaoUtils.createCompletePair(raoCfg.townProperty(), raoCfg.townValue());

		try {
			// The companyId goes into the path; everything else is sent as query parameters.
			var uriBuilder = UriComponentsBuilder.fromUriString(raoProps.getUrl())
					.pathSegment("api", "rao", "articles",
							"companies", pdmFilterReq.companyId());

			// Keys are upper-cased and values sent unchanged; for example, ("address", "Z-5")
			// becomes zoneKey=ADDRESS&zone=Z-5.
			zoneFilter.ifPresent(f -> {
				uriBuilder.queryParam("zoneKey", f.getKey().toUpperCase());
				uriBuilder.queryParam("zone", f.getValue());
			});

			// The town filter is added only when the configuration yields a pair.
			townFilter.ifPresent(f -> {
				uriBuilder.queryParam("townKey", f.getKey().toUpperCase());
				uriBuilder.queryParam("town", f.getValue());
			});

			// Paging values are added only when present, under RAO's streamSkip and streamLimit
			// names.
			Optional.ofNullable(pdmFilterReq.skip()).ifPresent(skip -> uriBuilder.queryParam("streamSkip", skip.toString()));
			Optional.ofNullable(pdmFilterReq.limit()).ifPresent(lim -> uriBuilder.queryParam("streamLimit", lim.toString()));

			// Percent-encodes the path and query values so that ids and filter values with
			// reserved characters survive.
			var uri = uriBuilder.encode()
					.build()
					.toUri();

			// toEntity keeps the response headers, which are needed below and which body() would
			// discard.
			ResponseEntity<RaoArticlesSingleCompanyResponse> articleResponseEntity = restClient.get()
					.uri(uri).retrieve()
					.toEntity(RaoArticlesSingleCompanyResponse.class);

			// forward the Data-Hash and stream paging headers from RAO
			HttpHeaders raoHeaders = articleResponseEntity.getHeaders();
			// Only headers present in RAO's reply are copied, and only the first value of each.
			var pdmResponseHeaders = new HashMap<>();
			Optional.ofNullable(raoHeaders.getFirst("Data-Hash")).ifPresent(value -> pdmResponseHeaders.put("Data-Hash", value));
			Optional.ofNullable(raoHeaders.getFirst("Stream-Skip")).ifPresent(value -> pdmResponseHeaders.put("Stream-Skip", value));
			Optional.ofNullable(raoHeaders.getFirst("Stream-Limit")).ifPresent(value -> pdmResponseHeaders.put("Stream-Limit", value));
			Optional.ofNullable(raoHeaders.getFirst("Stream-Size")).ifPresent(value -> pdmResponseHeaders.put("Stream-Size", value));

			// A HashMap is used because the response body may be null, which Map.of would reject.
			var result = new HashMap<String, Object>();
			result.put("httpStatus", HttpStatus.OK.value());
			result.put("body", articleResponseEntity.getBody());
			result.put("headers", pdmResponseHeaders);
			return result;
		} catch (RestClientResponseException e) {
			// HTTP error replies pass through with RAO's status and raw body.
			return Map.of("httpStatus", e.getStatusCode().value(), "body", e.getResponseBodyAsString());
		} catch (ResourceAccessException e) {
			// Connection-level failures get a fixed message and are caught before the broader
			// RestClientException.
			return Map.of("ERC", 3, "ERM", "Cannot access Applejack API.");
		} catch (RestClientException e) {
			// Any other client failure reports the message of the deepest cause.
			return Map.of("ERC", 3, "ERM", e.getMostSpecificCause().getMessage());
		}
	}
}
