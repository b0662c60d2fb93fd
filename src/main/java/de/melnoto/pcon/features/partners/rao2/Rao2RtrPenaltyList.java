/*
 * Lists open penalties for a PDM from the RAO accounting service and returns one page of them.
 * execute builds a JSON filter array from fixed type and status rows plus optional plate and
 * penalty-number rows from the "filter" local object. It sends the filter Base64-encoded in the
 * X-SearchCriteria header of a GET sorted by creation date, newest first, and parses the reply as
 * a JSON array. The whole array is hashed and counted, skip and limit select a slice, and
 * mapPenalty converts each selected entry; the slice is returned with the status and paging
 * headers.
 */
package de.melnoto.pcon.features.partners.rao2;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.rao2.model.Rao2PenaltyFilterPdm;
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

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

@Component
public class Rao2RtrPenaltyList implements RealTimeRequest {
    private final Logger logger = LoggerFactory.getLogger(Rao2RtrPenaltyList.class);
    private final RestClient restClient;
    private final Rao2ConfigService raoConfigService;
    private final ObjectMapper objectMapper;

    /**
     * Constructor used by Spring injection; the qualifier picks the RestClient bean named
     * wc3rdPartyApi.
     */
    Rao2RtrPenaltyList(@Qualifier("wc3rdPartyApi") RestClient restClient,
                       Rao2ConfigService raoConfigService,
                       ObjectMapper objectMapper) {
        this.restClient = restClient;
        this.raoConfigService = raoConfigService;
        this.objectMapper = objectMapper;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RAO2_PENALTY_LIST;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        // PDM objects
        Pdm pdm = ctx.findPdmEntity();
        Area area = pdm.getZone().getArea();
        // The filter is optional; when absent, only the fixed type and status rows are sent and
        // the whole reply is returned unpaged.
        Optional<Rao2PenaltyFilterPdm> pdmFilterReq =
                ctx.getLocalObjectO("filter", Rao2PenaltyFilterPdm.class); // NOSONAR magic string
        // Prepare data
        ZoneId pdmTimeZone = ZoneId.of(area.getTimeZoneName());
        Rao2ConfigDto raoConfig = raoConfigService.fetchConfigRtr(area);
        // Prepare search filter
        var raoFilterJson = objectMapper.createArrayNode();
        // The fixed rows restrict results to DPT entries whose status is OPEN or PARTIALLY_PAID,
        // combined through the searchType=AND query parameter.
        Rao2ConfigService.addFilterRowValue(raoFilterJson, "type", "DPT"); // NOSONAR magic string
        Rao2ConfigService.addFilterRowValues(raoFilterJson,
                "status", List.of("OPEN", "PARTIALLY_PAID"), "IN"); // NOSONAR magic string
        // Plate and penalty number are added together, as whatever values the filter object holds.
        pdmFilterReq.ifPresent(f -> {
            Rao2ConfigService.addFilterRowValue(raoFilterJson, "lpn", f.lpn()); // NOSONAR magic string
            Rao2ConfigService.addFilterRowValue(raoFilterJson, "dptNumber", f.penaltyNumber()); // NOSONAR magic string
        });
        String raoFilterStr = raoFilterJson.toString();
        logger.trace("Request filter: {}", raoFilterStr);
        // The filter travels as Base64 of its UTF-8 JSON text in a request header, not as query
        // parameters.
        String raoFilterBase64 = Base64.encodeBase64String(raoFilterStr.getBytes(StandardCharsets.UTF_8));
        // Call RAO api
        var now = OffsetDateTime.now().withOffsetSameInstant(ZoneOffset.UTC);
        // The date parameter is the current instant in UTC formatted as ISO offset date-time, so
        // its offset is written as Z whatever the server's zone.
        URI raoUri = UriComponentsBuilder.fromUriString(raoConfig.apiBase())
                .pathSegment("accounting-microservice", "v3", "dpt-accounting", "filter") // NOSONAR magic string
                .queryParam("resultType", "LIST") // NOSONAR magic string
                .queryParam("sort", "created") // NOSONAR magic string
                .queryParam("direction", "desc") // NOSONAR magic string
                .queryParam("searchType", "AND") // NOSONAR magic string
                .queryParam("date", now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)) // NOSONAR magic string
                .encode()
                .build()
                .toUri();
        // Call the service
        ResponseEntity<String> articlesEntity = this.restClient.get()
                .uri(raoUri)
                .headers(h -> h.setBearerAuth(raoConfig.apiToken()))
                .header("X-SearchCriteria", raoFilterBase64) // NOSONAR magic string
                .header("company-id", raoConfig.companyId()) // NOSONAR magic string
                .header("Accept", "application/json") // NOSONAR magic string
                .retrieve()
                .toEntity(String.class);
        // Handle response
        String responseBody = articlesEntity.getBody();
        logger.trace("Response body: {}", responseBody);

        // A missing body is treated as an empty JSON array, so the hash, size and slice below
        // still work and yield zero entries.
        String bodyJsonString = Objects.toString(responseBody, "[]");
        // The MD5 hex digest covers the full unsliced reply text, so it stays the same across
        // pages of an unchanged result and changes when any entry changes.
        String responseHash = DigestUtils.md5Hex(bodyJsonString);

        // Optional.map turns a null skip or limit into an empty Optional, so a filter with unset
        // paging fields also falls back to 0 and Integer.MAX_VALUE.
        Integer streamSkip = pdmFilterReq.map(Rao2PenaltyFilterPdm::skip).orElse(0); // NOSONAR magic string
        Integer streamLimit = pdmFilterReq.map(Rao2PenaltyFilterPdm::limit)
                .orElse(Integer.MAX_VALUE); // NOSONAR magic string

        // A reply that is not a JSON array makes readValue throw.
        var body = objectMapper.readValue(bodyJsonString, ArrayNode.class);

        // Example: with 25 penalties, skip 10 and limit 10 return entries 10 to 19; skip 20
        // returns only the last 5. Each element is cast to ObjectNode, so a non-object element
        // throws.
        var selectedArticles = body.valueStream()
                .skip(streamSkip)
                .limit(streamLimit)
                .map(v -> mapPenalty((ObjectNode) v, pdmTimeZone))
                .toList();

        // Values are Object so text and numbers can share one map.
        var pdmResponseHeaders = new HashMap<>();
        pdmResponseHeaders.put("Data-Hash", responseHash); // NOSONAR magic string
        // Stream-Size counts the whole reply, not the returned slice, so with the echoed skip and
        // limit a caller can tell whether more entries follow.
        pdmResponseHeaders.put("Stream-Size", body.size()); // NOSONAR magic string
        pdmResponseHeaders.put("Stream-Limit", streamLimit); // NOSONAR magic string
        pdmResponseHeaders.put("Stream-Skip", streamSkip); // NOSONAR magic string

        return Map.of("httpStatus", articlesEntity.getStatusCode().value(), // NOSONAR magic string
                "body", selectedArticles, // NOSONAR magic string
                "headers", pdmResponseHeaders); // NOSONAR magic string
    }

    /**
     * Copies a fixed set of fields from one RAO penalty into a new object; path never returns
     * null, so absent fields do not throw, and validFrom and validTill go through addPdmDate with
     * the area time zone.
     */
    ObjectNode mapPenalty(ObjectNode raoPenalty, ZoneId pdmTimeZone) {
        var pdmPenalty = objectMapper.createObjectNode();

        pdmPenalty.set("id", raoPenalty.path("id"));
        pdmPenalty.set("dptNumber", raoPenalty.path("dptNumber")); // NOSONAR magic string
        pdmPenalty.set("lpn", raoPenalty.path("lpn"));
        pdmPenalty.set("originalLpn", raoPenalty.path("originalLpn")); // NOSONAR magic string
        pdmPenalty.set("originalAmount", raoPenalty.path("originalAmount")); // NOSONAR magic string
        pdmPenalty.set("outstandingAmount", raoPenalty.path("outstandingAmount")); // NOSONAR magic string
        pdmPenalty.set("type", raoPenalty.path("type"));
        pdmPenalty.set("articleId", raoPenalty.path("articleId")); // NOSONAR magic string
        pdmPenalty.set("paymentReferenceNumber", raoPenalty.path("paymentReferenceNumber")); // NOSONAR magic string
        pdmPenalty.set("status", raoPenalty.path("status"));

        Rao2ConfigService.addPdmDate(pdmPenalty, raoPenalty.path("validFrom"), "validFrom", pdmTimeZone); // NOSONAR magic string
        Rao2ConfigService.addPdmDate(pdmPenalty, raoPenalty.path("validTill"), "validTill", pdmTimeZone); // NOSONAR magic string

        return pdmPenalty;
    }
}
