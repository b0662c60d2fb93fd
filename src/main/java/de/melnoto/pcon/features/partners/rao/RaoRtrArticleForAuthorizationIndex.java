/*
 * Real-time request that asks RAO which articles of one company apply to an authorization and
 * returns only their ids. It reads companyId, transactionId and type from the local context and
 * GETs {url}/api/rao/articles/for-authorization with them as encoded query parameters. It then
 * reduces the single-company reply to a RaoArticleIndexResponsePdm holding RAO's status and error
 * plus one company entry with its id, name and article ids. Failures are reported as in the other
 * RAO requests: status and body for HTTP errors, ERC 3 otherwise.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.rao.model.RaoArticle;
import de.melnoto.pcon.features.partners.rao.model.RaoArticleIndexCompanyPdm;
import de.melnoto.pcon.features.partners.rao.model.RaoArticleIndexResponsePdm;
import de.melnoto.pcon.features.partners.rao.model.RaoArticlesSingleCompanyResponse;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrArticleForAuthorizationIndex implements RealTimeRequest {

	private final RestClient restClient;
	private final RaoConfigService raoConfigService;
	private final RaoProperties raoProps;

	RaoRtrArticleForAuthorizationIndex(@Qualifier("wc3rdPartyApi") RestClient restClient,
									   RaoConfigService raoConfigService, RaoProperties raoProps) {
		this.restClient = restClient;
		this.raoConfigService = raoConfigService;
		this.raoProps = raoProps;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RAO_ARTICLE_FOR_AUTHORIZATION_INDEX;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		var area = ctx.global().getPdm().getZone().getArea();
		raoConfigService.fetchConfigRtr(area);

		try {
			var companyId = ctx.getLocalString("companyId");
			var transactionId = ctx.getLocalString("transactionId");
			var type = ctx.getLocalString("type");

			var uriBuilder = UriComponentsBuilder.fromUriString(raoProps.getUrl())
			.pathSegment("api", "rao", "articles", "for-authorization")
					.queryParam("companyId", companyId)
					.queryParam("transactionId", transactionId)
					.queryParam("type", type);

			// encode() percent-encodes the query values, so values with spaces or reserved
			// characters such as & stay inside their own parameter.
			var uri = uriBuilder
					.encode()
					.build()
					.toUri();

			// we are only interested in a single company from RAO here
			RaoArticlesSingleCompanyResponse articleResponse = restClient.get()
					.uri(uri).retrieve()
					.body(RaoArticlesSingleCompanyResponse.class);

			var comp = articleResponse.company();

			// Always holds exactly one company, because the index response type takes a list.
			var companiesWitArticleIds = new LinkedList<RaoArticleIndexCompanyPdm>();

			// Only the ids are kept; for example, articles A1 and B7 become ["A1", "B7"] under the
			// company's id and name.
			List<String> articleIds = comp.articles().stream().map(RaoArticle::id).toList();
			companiesWitArticleIds.add(new RaoArticleIndexCompanyPdm(comp.id(), comp.name(), articleIds));

			return Map.of("httpStatus", 200, "body",
					new RaoArticleIndexResponsePdm(
							articleResponse.status(),
							articleResponse.error(),
							companiesWitArticleIds
					)
			);
		} catch (RestClientResponseException e) {
			// HTTP error replies pass through with RAO's status and raw body.
			return Map.of("httpStatus", e.getStatusCode().value(), "body", e.getResponseBodyAsString());
		} catch (ResourceAccessException e) {
			// Connection-level failures get a fixed message. This catch must come before
			// RestClientException, which ResourceAccessException extends.
			return Map.of("ERC", 3, "ERM", "Cannot access Applejack API.");
		} catch (RestClientException e) {
			// Any other client failure reports the message of the deepest cause.
			return Map.of("ERC", 3, "ERM", e.getMostSpecificCause().getMessage());
		}
	}
}
