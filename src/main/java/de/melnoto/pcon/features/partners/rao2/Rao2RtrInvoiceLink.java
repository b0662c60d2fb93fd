/*
 * Fetches the PDF link for an invoice from the RAO accounting service. execute takes the
 * "transactionId" local string from the context, loads the area's RAO configuration and sends a
 * GET to the bills pdf-url endpoint with that id as the last path segment. It returns the HTTP
 * status together with the plain-text reply as the invoice link.
 */
package de.melnoto.pcon.features.partners.rao2;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.ObjectMapper;

@Component
public class Rao2RtrInvoiceLink implements RealTimeRequest {
    private final Logger logger = LoggerFactory.getLogger(Rao2RtrInvoiceLink.class);
    private final RestClient restClient;
    private final Rao2ConfigService raoConfigService;
    private final ObjectMapper objectMapper;

    /**
     * Constructor used by Spring injection; the qualifier picks the RestClient bean named
     * wc3rdPartyApi.
     */
    Rao2RtrInvoiceLink(@Qualifier("wc3rdPartyApi") RestClient restClient,
                       Rao2ConfigService raoConfigService,
                       ObjectMapper objectMapper) {
        this.restClient = restClient;
        this.raoConfigService = raoConfigService;
        this.objectMapper = objectMapper;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RAO2_INVOICE_LINK;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        // PDM objects
        Pdm pdm = ctx.findPdmEntity();
        Area area = pdm.getZone().getArea();
        // The id becomes the last path segment; encode() below percent-encodes characters not
        // allowed in a path segment, so the id is sent as one segment and cannot add path levels.
        String paymentId = ctx.getLocalString("transactionId");
        // Prepare data
        Rao2ConfigDto raoConfig = raoConfigService.fetchConfigRtr(area);
        // Call RAO api
        URI raoUri = UriComponentsBuilder.fromUriString(raoConfig.apiBase())
                .pathSegment("accounting-microservice", // NOSONAR magic string
                        "v3", "bills", "pdf-url", paymentId) // NOSONAR magic string
                .encode()
                .build()
                .toUri();

        // Asks for text/plain, so the body is read as a raw string rather than JSON; only the
        // bearer token is sent, without the company-id header used by the other RAO calls.
        ResponseEntity<String> paymentLink = this.restClient.get()
                .uri(raoUri)
                .headers(h -> h.setBearerAuth(raoConfig.apiToken()))
                .header("Accept", "text/plain") // NOSONAR magic string
                .retrieve()
                .toEntity(String.class);

        // Map.of rejects null values, so an empty response body is passed on as an empty string.
        String responseBody = paymentLink.hasBody() ? paymentLink.getBody() : "";
        logger.trace("Response body: {}", responseBody);
        // Prepare PDM response
        return Map.of("httpStatus", paymentLink.getStatusCode().value(), // NOSONAR magic string
                "invoiceLink", responseBody); // NOSONAR magic string
    }
}
