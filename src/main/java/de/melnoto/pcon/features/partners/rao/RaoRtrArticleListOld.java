/*
 * Real-time request that returns selected articles of one company by fetching RAO's whole article
 * list and filtering it locally. The local "filter" object must name a companyId and at least one
 * articleId. The full {url}/api/rao/articles response is then fetched, the matching company is
 * located and only articles whose id appears in the requested list are kept. The body carries
 * those articles plus RAO's status and error when present, and errors are mapped as in the other
 * RAO requests.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.rao.model.RaoArticle;
import de.melnoto.pcon.features.partners.rao.model.RaoArticleIndexCompanyPdm;
import de.melnoto.pcon.features.partners.rao.model.RaoArticlesMultipleCompaniesResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrArticleListOld implements RealTimeRequest {

	private final RestClient restClient;
	private final RaoConfigService raoConfigService;
	private final RaoProperties raoProps;

	RaoRtrArticleListOld(@Qualifier("wc3rdPartyApi") RestClient restClient,
						 RaoConfigService raoConfigService, RaoProperties raoProps) {
		this.restClient = restClient;
		this.raoConfigService = raoConfigService;
		this.raoProps = raoProps;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RAO_ARTICLE_LIST_OLD;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		var area = ctx.global().getPdm().getZone().getArea();
		raoConfigService.fetchConfigRtr(area);

		var pdmFilterReq = ctx.getLocalObject("filter", RaoArticleIndexCompanyPdm.class);

		// Both checks run before RAO is contacted and throw instead of returning an error map.
		if(StringUtils.isBlank(pdmFilterReq.companyId())) {
			throw new IllegalStateException("CompanyId must be provided.");
		}
		if(CollectionUtils.isEmpty(pdmFilterReq.articleIds())) {
			throw new IllegalStateException("At least one articleId must be provided.");
		}

		try {
			var uriBuilder = UriComponentsBuilder.fromUriString(raoProps.getUrl())
					.pathSegment("api", "rao", "articles");

			// The path is fixed and there are no query parameters, so the URI is built without
			// encode().
			var uri = uriBuilder
					.build()
					.toUri();

			// retrieve all stuff from RAO, but we only need a subset of articles from here
			// for a single company
			var articleResponse = restClient.get()
					.uri(uri)
					.retrieve()
					.body(RaoArticlesMultipleCompaniesResponse.class);

			// When RAO returns no body or no companies list, the result is httpStatus 200 with no
			// body entry.
			if(articleResponse != null && articleResponse.companies() != null) {
				// An unknown companyId gives an empty list, not an error. For example, requested
				// ids [A1, C3] against a company with A1 and B2 yield only A1.
				List<RaoArticle> articles = articleResponse.companies().stream().filter(c ->
								Objects.equals(pdmFilterReq.companyId(), c.id()))
						.findAny()
						.map(c -> c.articles().stream().filter(a -> pdmFilterReq.articleIds().contains(a.id())).toList())
						.orElse(List.of());


				// A HashMap lets status and error be left out when null, which Map.of would not
				// allow.
				HashMap<String, Object> body = new HashMap<>();
				body.put("articles", articles);
				if (articleResponse.status() != null) {
					body.put("status", articleResponse.status());
				}
				if (articleResponse.error() != null) {
					body.put("error", articleResponse.error());
				}

				return Map.of("httpStatus", 200, "body", body);
			} else {
				return Map.of("httpStatus", 200);
			}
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
