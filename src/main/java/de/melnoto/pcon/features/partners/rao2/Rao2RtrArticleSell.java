/*
 * Sells one ticket article through the RAO ticket API and maps the reply into the shape returned
 * to the PDM. execute reads the PDM entity and its "payment" local object from the context, loads
 * the area's RAO configuration and builds a JSON purchase request with a single ticket item. It
 * posts that request with bearer token and company-id headers. From the reply it copies the
 * transaction fields and the first ticket item into a new object, passing validity dates through
 * Rao2ConfigService.addPdmDate with the area time zone, and returns that object with the HTTP
 * status code.
 */
package de.melnoto.pcon.features.partners.rao2;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.rao2.model.Rao2ArticleSellReqPdm;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;

import java.net.URI;
import java.time.ZoneId;
import java.util.Map;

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
public class Rao2RtrArticleSell implements RealTimeRequest {
    private final Logger logger = LoggerFactory.getLogger(Rao2RtrArticleSell.class);
    private final RestClient restClient;
    private final Rao2ConfigService raoConfigService;
    private final ObjectMapper objectMapper;

    /**
     * Constructor used by Spring injection; the qualifier selects the RestClient bean named
     * wc3rdPartyApi rather than any other RestClient in the context.
     */
    Rao2RtrArticleSell(@Qualifier("wc3rdPartyApi") RestClient restClient,
                       Rao2ConfigService raoConfigService,
                       ObjectMapper objectMapper) {
        this.restClient = restClient;
        this.raoConfigService = raoConfigService;
        this.objectMapper = objectMapper;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RAO2_PAY_ARTICLE;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        // PDM objects
        Pdm pdm = ctx.findPdmEntity();
        // The area drives both the time zone handed to addPdmDate for the returned dates and the
        // RAO configuration lookup; ZoneId.of below throws if its time zone name is not a valid
        // zone id.
        Area area = pdm.getZone().getArea();
        // The payment object supplies payment type, currency, plate, article, season and quantity
        // for the outgoing body.
        Rao2ArticleSellReqPdm pdmPayReq = ctx.getLocalObject("payment", Rao2ArticleSellReqPdm.class);
        // Prepare data
        ZoneId pdmTimeZone = ZoneId.of(area.getTimeZoneName());
        Rao2ConfigDto raoConfig = raoConfigService.fetchConfigRtr(area);
        // Prepare RAO request
        var raoRequest = objectMapper.createObjectNode();

        // Sales channel, locale and note are fixed for every purchase; only the payment fields,
        // seller and device vary per call.
        raoRequest.put("salesChannel", "PARKING_TICKET_MACHINE"); // NOSONAR magic string
        raoRequest.put("paymentType", pdmPayReq.paymentType());
        raoRequest.put("currencyCode", pdmPayReq.currencyCode());
        raoRequest.put("locale", "hr-HR"); // NOSONAR magic string
        raoRequest.put("note", "PTG purchase"); // NOSONAR magic string
        raoRequest.put("sellerIdentifier", raoConfig.sellerId());
        // The device id is built from the PDM entity by Rao2ConfigService.makeDeviceId and sent at
        // the top level of the request.
        raoRequest.put("deviceId", Rao2ConfigService.makeDeviceId(pdm));

        // The API takes a list of ticket items, but this handler sends exactly one, built from the
        // single payment object.
        var raoTicketItemsReq = raoRequest.putArray("ticketItems");
        var raoTicketReq = raoTicketItemsReq.addObject();

        raoTicketReq.put("lpn", pdmPayReq.lpn());
        raoTicketReq.put("articleId", pdmPayReq.articleId());
        raoTicketReq.put("articleSeasonId", pdmPayReq.articleSeasonId());
        raoTicketReq.put("quantity", pdmPayReq.quantity());

        logger.trace("Request body: {}", raoRequest);

        // Call RAO api
        URI raoUri = UriComponentsBuilder.fromUriString(raoConfig.apiBase())
                .pathSegment("rao-nkp-ticket", "v1", "tickets", "purchase", "ptg") // NOSONAR magic string
                .encode()
                .build()
                .toUri();
        // Posts to {apiBase}/rao-nkp-ticket/v1/tickets/purchase/ptg with the configured bearer
        // token and company id; the reply is read as a generic JSON object so fields can be picked
        // by name.
        ResponseEntity<ObjectNode> sellResultEntity = this.restClient.post()
                .uri(raoUri)
                .headers(h -> h.setBearerAuth(raoConfig.apiToken()))
                .header("company-id", raoConfig.companyId()) // NOSONAR magic string
                .header("Accept", "application/json") // NOSONAR magic string
                .header("Content-Type", "application/json") // NOSONAR magic string
                .body(raoRequest)
                .retrieve()
                .toEntity(ObjectNode.class);
        // A reply without a body is replaced by an empty object, so the path lookups below yield
        // missing nodes instead of failing on null.
        var body = sellResultEntity.getBody() != null ? sellResultEntity.getBody() : objectMapper.createObjectNode();
        logger.trace("Response body: {}", body);
        // Prepare PDM response
        var pdmResponse = objectMapper.createObjectNode();

        // path never returns null, so fields absent from the reply do not throw here.
        pdmResponse.set("transactionId", body.path("transactionId")); // NOSONAR magic string
        pdmResponse.set("billNumber", body.path("billNumber")); // NOSONAR magic string
        pdmResponse.set("transactionId", body.path("transactionId")); // NOSONAR magic string

        var ticketItemsRspJn = body.path("ticketItems"); // NOSONAR magic string
        // Only the first ticket item is mapped, matching the single item sent; a missing
        // ticketItems field, a non-array value or an empty array leaves the response without any
        // ticket fields.
        if (ticketItemsRspJn instanceof ArrayNode raoTicketItemsRsp && raoTicketItemsRsp.size() > 0) {
            var raoTicketItemRsp = raoTicketItemsRsp.get(0);

            pdmResponse.set("ticketId", raoTicketItemRsp.path("ticketId")); // NOSONAR magic string
            pdmResponse.set("articleId", raoTicketItemRsp.path("articleId")); // NOSONAR magic string
            pdmResponse.set("lpn", raoTicketItemRsp.path("lpn")); // NOSONAR magic string
            pdmResponse.set("quantity", raoTicketItemRsp.path("quantity")); // NOSONAR magic string
            pdmResponse.set("unitPrice", raoTicketItemRsp.path("unitPrice")); // NOSONAR magic string

            // Validity dates go through Rao2ConfigService.addPdmDate together with the area time
            // zone instead of being copied raw like the other fields.
            Rao2ConfigService.addPdmDate(pdmResponse, raoTicketItemRsp.path("validFrom"), "validFrom", pdmTimeZone); // NOSONAR magic string
            Rao2ConfigService.addPdmDate(pdmResponse, raoTicketItemRsp.path("validTill"), "validTill", pdmTimeZone); // NOSONAR magic string
        } else {
            // The node type is passed as a lazy argument, so it is only computed when debug
            // logging is on; for an absent field it reports MISSING.
            logger.atDebug().setMessage("Array `ticketItems` does not exist. Element is of type {}")
                    .addArgument(ticketItemsRspJn::getNodeType)
                    .log();
        }

        // The status code goes out as an int next to the mapped body; Map.of makes the result map
        // immutable.
        return Map.of("httpStatus", sellResultEntity.getStatusCode().value(), // NOSONAR magic string
                "body", pdmResponse); // NOSONAR magic string
    }
}
