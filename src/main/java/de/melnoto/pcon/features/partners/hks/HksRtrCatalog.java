/*
 * Runs as the real-time request HKS_CATALOG. execute resolves the area from the context, loads its
 * settings and issues a basic-auth GET to <baseUrl>/catalog. No payload is serialized, so only
 * RestClient failures are caught. Results use the same map shape as the other partner requests:
 * httpStatus and body for an answer, ERC 3 and ERM otherwise.
 */
package de.melnoto.pcon.features.partners.hks;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Fetches the article catalog from the partner.
 */
@Component
class HksRtrCatalog implements RealTimeRequest {

    private final RestClient restClient;
    private final HksConfigService hksConfigService;

    public HksRtrCatalog(
            @Qualifier("wc3rdPartyApi") RestClient restClient,
            HksConfigService hksConfigService
    ) {
        this.restClient = restClient;
        this.hksConfigService = hksConfigService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.HKS_CATALOG;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        var area = ctx.global().getPdm().getZone().getArea();
        // The settings come from fetchConfigRtr, the same lookup the cancellation and sale
        // requests use.
        var config = hksConfigService.fetchConfigRtr(area);

        var catalogUri = UriComponentsBuilder.fromUriString(config.baseUrl())
                .pathSegment("catalog")
                .build().toUri();

        // issue request
        try {
            // Accept lists both JSON and XML types, so the partner may answer in either. toEntity
            // relies on the RestClient's message converters to turn whichever format arrives into
            // DtoHksCatalogResp.
            var responseEntity = restClient.get()
                    .uri(catalogUri)
                    .header(HttpHeaders.ACCEPT,
                            "application/json, application/xml, text/xml, application/*+json, application/*+xml")
                    .headers(h -> h.setBasicAuth(config.user(), config.password()))
                    .retrieve()
                    .toEntity(DtoHksCatalogResp.class);

            // A HashMap is used because the body can be null, which Map.of would reject.
            var result = new HashMap<String, Object>();
            result.put("httpStatus", responseEntity.getStatusCode().value());
            result.put("body", responseEntity.getBody());
            return result;

        } catch (RestClientResponseException e) {
            // Error statuses return the raw body text instead of a parsed catalog.
            return Map.of(
                    "httpStatus", e.getStatusCode().value(),
                    "body", e.getResponseBodyAsString()
            );

        } catch (RestClientException e) {
            // This catch sits after the response catch, since RestClientResponseException extends
            // RestClientException. Transport-level failures report ERC 3 with the most specific
            // cause's message.
            return Map.of(
                    "ERC", 3,
                    "ERM", e.getMostSpecificCause().getMessage());
        }
    }

    /**
     * One catalog entry: the partner's Number key maps to articleNumber. BigDecimal keeps
     * UnitPrice and each VATRates value exact, without binary rounding.
     */
    private record DtoHksCatalogItemResp(
            @JsonProperty("Id")
            String id,
            @JsonProperty("Number")
            String articleNumber,
            @JsonProperty("UnitPrice")
            BigDecimal unitPrice,
            @JsonProperty("ShortText")
            String shortTex,
            @JsonProperty("Description")
            String description,
            @JsonProperty("VATSplitting")
            String vatSplitting,
            @JsonProperty("VATRates")
            List<BigDecimal> vatRates
    ) {
    }

    /**
     * Top-level catalog reply; on success this record is the value stored under "body".
     */
    private record DtoHksCatalogResp(
            @JsonProperty("CatalogArticles")
            List<DtoHksCatalogItemResp> catalogArticles
    ) {
    }
}
