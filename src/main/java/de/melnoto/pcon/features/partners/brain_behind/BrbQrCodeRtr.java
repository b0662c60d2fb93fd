/*
 * Handles the QR-code real-time request. It reads the card number from the context and loads the
 * partner configuration for the terminal's area. It then posts a JSON request to the CU_Service
 * endpoint and returns a result map. A usable reply is stored under "qrc" after conversion to the
 * PDM-side DTO; each failure path instead fills "ERC" and, in most cases, "ERM". The RestTemplate
 * is the bean qualified as rt3rdPartyApi, so client settings such as timeouts come from that bean.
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

/**
 * Execution and response parser for {@link RealTimeRequestId#BB_SERVICE}.
 */
@Component
class BrbQrCodeRtr implements RealTimeRequest {

    private static final Logger log = LoggerFactory.getLogger(BrbQrCodeRtr.class);
    private final RestTemplate restTemplate;
    private final BrainBehindUtilService bbUtilsService;
    private final BrbConfigurationService configService;

    public BrbQrCodeRtr(@Qualifier("rt3rdPartyApi") RestTemplate restTemplate,
                        BrainBehindUtilService bbUtilsService,
                        BrbConfigurationService config) {
        this.restTemplate = restTemplate;
        this.bbUtilsService = bbUtilsService;
        this.configService = config;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.BB_SERVICE;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        var cardNumber = ctx.getLocalString("KNN");
        var pdm = ctx.global().getPdm();
        var area = ctx.global().getPdm().getZone().getArea();
        var result = new HashMap<String, Object>();

        // http client configuration
        var config = configService.fetchConfigRtr(area);
        // This endpoint authenticates only through password3 in a "password" header; unlike the
        // balance and pay requests, no "provider" header is sent.
        var headers = new HttpHeaders();
        headers.set("password", config.password3());
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));


        // create brain behind request
        try {
            URI uri = BrbConfigurationService.createServiceUri(config.urlPrefix(), "CU_Service");
            var bbRequest = BrbQrCodeRequestDto.createRequest(cardNumber,
                    BrbConfigurationService.makeTerminalId(pdm), config.integratorId(), config.serviceId());


            // send request to BB an parse response
            BrbQrCodeResponseWDto bbResponse = restTemplate.postForObject(uri, new HttpEntity<>(bbRequest, headers),
                    BrbQrCodeResponseWDto.class);

            // Both the body and its "d" field are checked, because postForObject returns null for
            // an empty body and a reply without "d" leaves the field null.
            if (bbResponse != null && bbResponse.d() != null) {
                result.put("qrc", BrbQrCodeResponsePdmDto.from(bbResponse.d()));
            } else {
                log.error("Response is null");
                result.put("ERC", 3);
                result.put("ERM", "Response is null");
            }

        } catch (HttpServerErrorException.InternalServerError e) {
            // This block must stay ahead of the RestClientException block because
            // InternalServerError is its subclass; otherwise HTTP 500 replies would fall into the
            // generic ERC 3 branch.
            log.error("Brain behind server error.", e);
            result.putAll(bbUtilsService.mapInternalServerError(e));
        } catch (RestClientException e) {
            log.error("Error occurred in communication with brain behind.", e);
            result.put("ERC", 3);
            // getMostSpecificCause returns the root cause, or the exception itself when there is
            // none, so ERM carries the lowest-level message, for example a connection-refused text
            // rather than the wrapper's.
            result.put("ERM", e.getMostSpecificCause().getMessage());
        }
        return result;
    }
}
