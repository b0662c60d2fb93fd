/*
 * Serves the RAO2 article list real-time request. It reads the calling device's area configuration
 * and an optional filter, queries the partner article service, and returns one page of articles
 * reshaped for the device. The filter is a JSON array of rows, Base64-encoded into a header, with
 * the device zone translated to the partner's location id. The result map holds the HTTP status,
 * the selected articles and headers that describe the whole list. mapArticle reshapes each article
 * and converts season dates to the area's time zone.
 */
package de.melnoto.pcon.features.partners.rao2;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.rao2.model.Rao2ArticleFilterPdm;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeType;
import tools.jackson.databind.node.ObjectNode;

@Component
class Rao2RtrArticleList implements RealTimeRequest {
	private final Logger logger = LoggerFactory.getLogger(Rao2RtrArticleList.class);
	private final RestClient restClient;
	private final Rao2ConfigService raoConfigService;
	private final ObjectMapper objectMapper;

	Rao2RtrArticleList(
			@Qualifier("wc3rdPartyApi") RestClient restClient,
			Rao2ConfigService raoConfigService,
			ObjectMapper objectMapper) {
		this.restClient = restClient;
		this.raoConfigService = raoConfigService;
		this.objectMapper = objectMapper;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RAO2_ARTICLE_LIST;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		// The area of the device's zone supplies both the time zone and the partner configuration.
		Pdm pdm = ctx.global().getPdm();
		Area area = pdm.getZone().getArea();
		// The filter is optional; without it, only the active row is sent and the whole list is
		// returned.
		Optional<Rao2ArticleFilterPdm> pdmFilterReq = ctx.getLocalObjectO("filter", Rao2ArticleFilterPdm.class);
		// ZoneId.of throws if the area's time zone name is not a valid zone id.
		ZoneId pdmTimeZone = ZoneId.of(area.getTimeZoneName());
		Rao2ConfigDto raoConfig = raoConfigService.fetchConfigRtr(area);

		// RAO zone Id must be translated from RTB Id
		Optional<String> raoZoneId = raoConfig.zones().stream()
				.filter(z -> Objects.equals(z.rtbId(), pdm.getZone().getId()))
				.findAny()
				.flatMap(z -> Optional.ofNullable(z.parId()));

		// Prepare base-64 filter
		ArrayNode raoFilterJson = objectMapper.createArrayNode();
		// Every request asks for active articles only, whether or not a filter was sent.
		Rao2ConfigService.addFilterRowValue(raoFilterJson, "active", "true");
		// The type, validity and location rows are only considered when a filter was sent, and
		// each is skipped when its value is absent, so a zone without a partner mapping adds no
		// location row.
		pdmFilterReq.ifPresent(f -> {
			Rao2ConfigService.addFilterRowValue(raoFilterJson, "articleType", f.articleType());
			Rao2ConfigService.addFilterRowValue(raoFilterJson, "articleValidity", f.articleValidity());
			Rao2ConfigService.addFilterRowValue(raoFilterJson, "articlePointOfLocations_pointOfLocationId", raoZoneId);
		});

		String raoFilterStr = raoFilterJson.toString();
		logger.trace("Request filter: {}", raoFilterStr);
		// The compact JSON text is encoded as UTF-8 bytes and then as Base64 for the
		// X-SearchCriteria header.
		String raoFilterBase64 = Base64.encodeBase64String(raoFilterStr.getBytes(StandardCharsets.UTF_8));

		// Prepare URI
		OffsetDateTime now = OffsetDateTime.now().withOffsetSameInstant(ZoneOffset.UTC);
		// The date parameter is the current instant in UTC, in ISO offset format; encode() escapes
		// the assembled components before the URI is built.
		URI raoUri = UriComponentsBuilder.fromUriString(raoConfig.apiBase())
				.pathSegment("article-microservice", "v2", "article", "filter")
				.queryParam("resultType", "LIST")
				.queryParam("sort", "created")
				.queryParam("direction", "desc")
				.queryParam("searchType", "AND")
				.queryParam("date", now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
				.encode()
				.build()
				.toUri();

		// Make request
		ResponseEntity<String> articlesEntity = restClient.get()
				.uri(raoUri)
				.headers(h -> h.setBearerAuth(raoConfig.apiToken()))
				.header("X-SearchCriteria", raoFilterBase64)
				.header("company-id", raoConfig.companyId())
				.header("Accept", "application/json")
				.retrieve()
				.toEntity(String.class);

		String responseBody = articlesEntity.getBody();
		logger.trace("Response body: {}", responseBody);

		// A missing body is treated as an empty array, so the device gets an empty list and a
		// Stream-Size of 0.
		String bodyJsonString = Objects.toString(responseBody, "[]");
		// The MD5 hash is taken over the raw response text before paging, so it describes the
		// whole list rather than the returned page.
		String responseHash = DigestUtils.md5Hex(bodyJsonString);
		// Skip and limit default to 0 and Integer.MAX_VALUE; if the filter is present but a value
		// is null, map yields an empty Optional and the default still applies.
		Integer streamSkip = pdmFilterReq.map(Rao2ArticleFilterPdm::skip).orElse(0);
		Integer streamLimit = pdmFilterReq.map(Rao2ArticleFilterPdm::limit).orElse(Integer.MAX_VALUE);

		// The body must parse as a JSON array; any other JSON shape makes readValue throw.
		ArrayNode body = objectMapper.readValue(bodyJsonString, ArrayNode.class);
		// Paging happens before mapping: for example, skip 10 and limit 5 over 23 elements maps
		// elements 10 through 14. Each element is cast to ObjectNode, so an element that is not an
		// object throws.
		List<ObjectNode> selectedArticles = body.valueStream()
				.skip(streamSkip)
				.limit(streamLimit)
				.map(v -> mapArticle((ObjectNode) v, pdmTimeZone))
				.toList();

		// Stream-Size is the count of the full list, not of the page, so the caller can compare it
		// with Stream-Skip and Stream-Limit.
		HashMap<Object, Object> pdmResponseHeaders = new HashMap<>();
		pdmResponseHeaders.put("Data-Hash", responseHash);
		pdmResponseHeaders.put("Stream-Size", body.size());
		pdmResponseHeaders.put("Stream-Limit", streamLimit);
		pdmResponseHeaders.put("Stream-Skip", streamSkip);

		// The status code comes from the partner response; retrieve() throws by default on 4xx and
		// 5xx statuses, so a returned value is normally a success code.
		return Map.of("httpStatus", articlesEntity.getStatusCode().value(), "body", selectedArticles, "headers",
				pdmResponseHeaders);
	}

	/**
	 * Copies selected partner fields under device field names; at() yields a missing node rather
	 * than null for absent paths.
	 */
	ObjectNode mapArticle(ObjectNode raoArticle, ZoneId pdmTimeZone) {
		ObjectNode pdmArticle = objectMapper.createObjectNode();

		pdmArticle.set("articleId", raoArticle.at("/id"));
		pdmArticle.set("name", raoArticle.at("/name"));
		pdmArticle.set("shortName", raoArticle.at("/shortName"));
		pdmArticle.set("description", raoArticle.at("/description"));

		// Both prices come from the currently active season price object.
		pdmArticle.set("unitPrice", raoArticle.at("/currentlyActiveArticleSeasonPrice/unitPrice"));
		pdmArticle.set("basePrice", raoArticle.at("/currentlyActiveArticleSeasonPrice/basePrice"));
		pdmArticle.set("taxRate", raoArticle.at("/taxRate"));
		pdmArticle.set("type", raoArticle.at("/articleType"));
		pdmArticle.set("validity", raoArticle.at("/articleValidity"));

		JsonNode raoSeasonJN = raoArticle.at("/currentlyActiveArticleSeasonPrice/articleSeason");
		// Season data is added only when the path resolves to an object; otherwise, including when
		// it is absent, the article is returned without a season and a debug line is logged.
		if (raoSeasonJN instanceof ObjectNode raoSeason) {
			ObjectNode pdmSeason = pdmArticle.putObject("season");
			pdmSeason.set("seasonId", raoSeason.path("id"));
			pdmSeason.set("currency", raoSeason.path("currency"));
			pdmSeason.set("description", raoSeason.path("description"));

			// path() returns a missing node for absent fields, which addPdmDate skips; string
			// dates are converted to local time in the area's zone.
			Rao2ConfigService.addPdmDate(pdmSeason, raoSeason.path("periodDateFrom"), "periodDateFrom", pdmTimeZone);
			Rao2ConfigService.addPdmDate(pdmSeason, raoSeason.path("periodDateTill"), "periodDateTill", pdmTimeZone);
		} else {
			logger.debug("Node type of '/currentlyActiveArticleSeasonPrice/articleSeason' is {}, should be {}. Ignoring.",
					raoSeasonJN.getNodeType(), JsonNodeType.OBJECT);
		}

		return pdmArticle;
	}
}
