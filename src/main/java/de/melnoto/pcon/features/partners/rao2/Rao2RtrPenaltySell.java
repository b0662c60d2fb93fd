/*
 * Pays a penalty through the RAO accounting service. execute reads the "payment" local object and
 * builds a payment request with one DPT item whose paid amount is converted from the PDM's integer
 * value into a two-decimal amount. It posts the request with bearer token and company-id headers
 * and returns the HTTP status with the reply body passed through unchanged.
 */
package de.melnoto.pcon.features.partners.rao2;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.rao2.model.Rao2PenaltySellPdm;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import tools.jackson.databind.node.ObjectNode;

@Component
public class Rao2RtrPenaltySell implements RealTimeRequest {
    private final Logger logger = LoggerFactory.getLogger(Rao2RtrPenaltySell.class);
    private final RestClient restClient;
    private final Rao2ConfigService raoConfigService;
    private final ObjectMapper objectMapper;

    /**
     * Constructor used by Spring injection; the qualifier picks the RestClient bean named
     * wc3rdPartyApi.
     */
    Rao2RtrPenaltySell(@Qualifier("wc3rdPartyApi") RestClient restClient,
                       Rao2ConfigService raoConfigService,
                       ObjectMapper objectMapper) {
        this.restClient = restClient;
        this.raoConfigService = raoConfigService;
        this.objectMapper = objectMapper;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RAO2_PENALTY_SELL;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        // PDM objects
        Pdm pdm = ctx.findPdmEntity();
        Area area = pdm.getZone().getArea();
        // The payment object supplies payment type, currency, penalty id and paid amount.
        Rao2PenaltySellPdm pdmPayReq = ctx.getLocalObject("payment", Rao2PenaltySellPdm.class);
        // Prepare data
        Rao2ConfigDto raoConfig = this.raoConfigService.fetchConfigRtr(area);
        // Prepare RAO request
        var raoRequest = objectMapper.createObjectNode();

        // The fixed fields match the article sale, but here the device id goes inside
        // additionalParams rather than at the top level.
        raoRequest.put("salesChannel", "PARKING_TICKET_MACHINE"); // NOSONAR magic string
        raoRequest.put("paymentType", pdmPayReq.paymentType());
        raoRequest.put("currencyCode", pdmPayReq.currencyCode());
        raoRequest.put("locale", "hr-HR"); // NOSONAR magic string
        raoRequest.put("note", "DPT payment at cashdesk"); // NOSONAR magic string

        var dptItems = raoRequest.putArray("dptItems");
        var dptItem = dptItems.addObject();
        // The penalty id is read from the dpkId accessor and sent under the key dptId.
        dptItem.put("dptId", pdmPayReq.dpkId());
        // intValue keeps only the integer part, which is then shifted by the context's monetary
        // scale and rounded to two decimals. Example: 1250 with scale 2 gives 12.50; 1255 with
        // scale 3 gives 1.255, which rounds HALF_UP to 1.26.
        var paidAmount = BigDecimal.valueOf(pdmPayReq.paidAmount().intValue())
                .scaleByPowerOfTen(-ctx.getMonetaryScale())
                .setScale(2, RoundingMode.HALF_UP);
        dptItem.put("paidAmount", paidAmount);

        var additionalParams = raoRequest.putObject("additionalParams"); // NOSONAR magic string
        additionalParams.put("deviceId", Rao2ConfigService.makeDeviceId(pdm));

        raoRequest.put("sellerIdentifier", raoConfig.sellerId()); // NOSONAR magic string
        // Call RAO api
        URI raoUri = UriComponentsBuilder.fromUriString(raoConfig.apiBase())
                .pathSegment("accounting-microservice", "v3", "dpt-accounting", "pay") // NOSONAR magic string
                .encode()
                .build()
                .toUri();
        // Posts to {apiBase}/accounting-microservice/v3/dpt-accounting/pay; the reply is read as a
        // JSON object.
        ResponseEntity<ObjectNode> sellResultEntity = this.restClient.post()
                .uri(raoUri)
                .headers(h -> h.setBearerAuth(raoConfig.apiToken()))
                .header("company-id", raoConfig.companyId()) // NOSONAR magic string
                .header("Accept", "application/json") // NOSONAR magic string
                .header("Content-Type", "application/json") // NOSONAR magic string
                .body(raoRequest)
                .retrieve()
                .toEntity(ObjectNode.class);
        // A null body becomes an empty object because Map.of rejects null values; unlike the
        // article sale, the reply is returned as is, without field mapping.
        var body = sellResultEntity.getBody() != null ? sellResultEntity.getBody() : objectMapper.createObjectNode();
        logger.trace("Response body: {}", body);
        // Prepare PDM response
        return Map.of("httpStatus", sellResultEntity.getStatusCode().value(), // NOSONAR magic string
                "body", body); // NOSONAR magic string
    }
}
