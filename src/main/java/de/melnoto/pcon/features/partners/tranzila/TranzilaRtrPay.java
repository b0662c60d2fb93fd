/*
 * Performs a Tranzila payment as a real-time request. It reads the area's partner config and the
 * client's pay request from the execution context, builds a JSON body and posts it to the
 * configured pay URL. It then wraps the reduced response. The ID returned by req() binds this
 * component to TRANZILA_PAY calls, and execute returns a map holding the HTTP status and the PDM
 * response.
 */
package de.melnoto.pcon.features.partners.tranzila;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

/**
 * Implementation of the Tranzila pay API.
 */
@Component
class TranzilaRtrPay implements RealTimeRequest {

    private final TranzilaConfigService configService;
    private final RestClient restClient;

    /**
     * A property can override this value; the default shown here applies only when the property is
     * unset.
     */
    @Value("${pcon.partner.tranzila.pay-url:https://secure5.tranzila.com/cgi-bin/tranzila71mdl.cgi}")
    private String payUrl;

    TranzilaRtrPay(
            TranzilaConfigService configService,
            @Qualifier("wc3rdPartyApi") RestClient restClient
    ) {
        this.configService = configService;
        this.restClient = restClient;
    }


    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.TRANZILA_PAY;
    }


    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {

        // Get Tranzila config
        Area area = ctx.global().getPdm().getZone().getArea();
        TranzilaConfigDto config = configService.fetchConfigRtr(area);

        TranzilaPdmPayRequest payRequestPdm = ctx.getLocalObject(TranzilaPdmPayRequest.class);

        // Client amounts arrive as scaled integers: with a monetary scale of 2, an amount of 1234
        // becomes 12.34 before it is sent as sum.
        BigDecimal amount = payRequestPdm
                .amount()
                .scaleByPowerOfTen(-ctx.getMonetaryScale());

        HashMap<Object, Object> pdmReq = new HashMap<>();

        // Unique ID is only sent when set
        if (StringUtils.isNotEmpty(payRequestPdm.uniqueId())) {
            // isNotEmpty skips only null and empty IDs, so an ID made only of whitespace is still
            // sent.
            pdmReq.put("uniqueid", payRequestPdm.uniqueId());
        }

        // isNoneBlank skips null, empty and whitespace-only domains, so the default config sends
        // no domainname key.
        if (StringUtils.isNoneBlank(config.domain())) {
            pdmReq.put("domainname", config.domain());
        }

        pdmReq.put("pos_id", payRequestPdm.posId());
        pdmReq.put("currency", "376"); // shekel ISO-4217
        pdmReq.put("cred_type", "1"); // regular
        pdmReq.put("supplier", config.supplier()); // name of existing tranzila terminal
        pdmReq.put("tranmode", "A");

        pdmReq.put("sum", amount.toString());
        pdmReq.put("company", config.company());

        ResponseEntity<TranzilaPayResponse> rspEnt = restClient.post()
                .uri(payUrl)
                .contentType(MediaType.APPLICATION_JSON)
                .body(pdmReq)
                .retrieve()
                .toEntity(TranzilaPayResponse.class);

        // An empty response body fails here with a NullPointerException instead of reaching
        // fromTranzila.
        TranzilaPayResponse body = Objects.requireNonNull(
                rspEnt.getBody(),
                "Tranzila response body must not be null");

        // Insertion order keeps httpStatus ahead of the tranzila payload in the returned map.
        LinkedHashMap<String, Object> responseMap = new LinkedHashMap<>();
        responseMap.put("httpStatus", rspEnt.getStatusCode().value());
        responseMap.put("tranzila", TranzilaPayResponsePdm.fromTranzila(body));

        return responseMap;
    }
}
