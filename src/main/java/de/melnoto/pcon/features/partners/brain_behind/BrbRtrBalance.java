/*
 * Handles the card balance real-time request. It builds a balance request from the card number and
 * the terminal id derived from the PDM, posts it to CU_Check_Balance_Array and turns the reply
 * into a result map. On success the map holds the converted card under "BAL" and the monetary
 * scale under "DPA". Otherwise "ERC" marks a partner-reported error (4), an empty reply (2) or a
 * transport failure (3). An HTTP 500 is mapped by the shared utility service.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.client.UnknownContentTypeException;

/**
 * Execution and response parser for {@link RealTimeRequestId#BB_BALANCE}.
 */
@Component
class BrbRtrBalance implements RealTimeRequest {

    private static final Logger log = LoggerFactory.getLogger(BrbRtrBalance.class);

    private final RestTemplate restTemplate;
    private final BrainBehindUtilService bbUtilsService;
    private final BrbConfigurationService configService;

    public BrbRtrBalance(
            @Qualifier("rt3rdPartyApi") RestTemplate restTemplate,
            BrainBehindUtilService bbUtilsService,
            BrbConfigurationService configService) {
        this.restTemplate = restTemplate;
        this.bbUtilsService = bbUtilsService;
        this.configService = configService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.BB_BALANCE;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        var cardNumber = ctx.getLocalString("KNN");
        var pdm = ctx.global().getPdm();
        var area = ctx.global().getPdm().getZone().getArea();
        var result = new HashMap<String, Object>();

        // http client configuration
        var config = configService.fetchConfigRtr(area);
        var headers = new HttpHeaders();
        // Authenticates with the configured user as "provider" and passwordWeb as "password".
        headers.set("provider", config.user());
        headers.set("password", config.passwordWeb());
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        // create request to brain behind
        var balanceRequest = new BalanceRequestBrbDto(cardNumber ,BrbConfigurationService.makeTerminalId(pdm));
        // The request entity is built before the try block, so an exception while preparing it
        // propagates to the caller instead of becoming an ERC code.
        HttpEntity<BalanceRequestBrbDto> postEntity = new HttpEntity<>(balanceRequest, headers);

        try {
            URI uri = BrbConfigurationService.createServiceUri(config.urlPrefix(), "CU_Check_Balance_Array");

            // send request to BB an parse response
            CardBrbWDto cardBbW = restTemplate.postForObject(uri, postEntity, CardBrbWDto.class);

            if (cardBbW != null && cardBbW.d() != null) {
                CardBrbDto cardBb = cardBbW.d();

                // Success is decided by the absence of an error code, not by the card's valid flag
                // derived from status.
                if (cardBb.errorCode().isEmpty()) {
                    // The same scale converts the account amounts and is echoed under DPA
                    // alongside them.
                    CardPdmDto cardPdm = CardPdmDto.of(cardBb, ctx.getMonetaryScale());
                    result.put("BAL", cardPdm);
                    result.put("DPA", ctx.getMonetaryScale());
                } else {
                    result.put("ERC", 4);
                    // ERM is the message followed by the bracketed code. For example, message
                    // "Card locked" with code "17" gives "Card locked [17].", and a missing
                    // message leaves " [17]." with a leading space. The value stored is the
                    // StringBuilder itself, not a String.
                    var msg = new StringBuilder();
                    cardBb.errorMessage().ifPresent(msg::append);
                    cardBb.errorCode().ifPresent((m) -> msg.append(" [" + m + "]."));
                    result.put("ERM", msg);
                }
            } else {
                result.put("ERC", 2);
                result.put("ERM", "Response is empty");
            }
        } catch (HttpServerErrorException.InternalServerError e) {
            log.error("Brain behind server error.", e);
            result.putAll(bbUtilsService.mapInternalServerError(e));
        } catch (RestClientException e) {
            // When the reply's content type cannot be read, the raw body is logged first; ERC 3 is
            // then set without an ERM.
            if (e instanceof UnknownContentTypeException unknownContentTypeException) {
                log.info("Response {}", unknownContentTypeException.getResponseBodyAsString());
            }
            log.error("Error occurred in communication with brain behind.", e);
            result.put("ERC", 3);
        }
        return result;
    }
}
