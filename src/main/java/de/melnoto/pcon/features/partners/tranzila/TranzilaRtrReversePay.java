/*
 * Issues a Tranzila refund as a real-time request. It takes the client's reverse request and the
 * area's API credentials, then posts a credit transaction with one item that carries the whole
 * amount. The call is signed with an HMAC access token, and the method returns the HTTP status
 * together with the reduced reverse response. The nonce comes from the client and is used both in
 * the signature and in its header, so both carry the same value.
 */
package de.melnoto.pcon.features.partners.tranzila;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

/**
 * Implementation of the Tranzila pay reverse transaction API.
 */
@Component
class TranzilaRtrReversePay implements RealTimeRequest {

    private final TranzilaConfigService configService;
    private final RestClient restClient;

    @Value("${pcon.partner.tranzila.refund-url:https://api.tranzila.com/v1/transaction/credit_card/create}")
    private String refundUrl;

    TranzilaRtrReversePay(
            TranzilaConfigService configService,
            @Qualifier("wc3rdPartyApi") RestClient restClient
    ) {
        this.configService = configService;
        this.restClient = restClient;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.TRANZILA_REVERSE_PAY;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {

        // Get Tranzila config
        Area area = ctx.global().getPdm().getZone().getArea();
        TranzilaConfigDto config = configService.fetchConfigRtr(area);

        TranzilaPdmPayReverseRequest pdmReq = ctx.getLocalObject(TranzilaPdmPayReverseRequest.class);

        // Same scaling as the pay request: with a monetary scale of 2, an amount of 500 becomes
        // 5.00 and is used as the unit price.
        BigDecimal amount = pdmReq
                .amount()
                .scaleByPowerOfTen(-ctx.getMonetaryScale());

        HashMap<Object, Object> payRequest = new HashMap<>();
        payRequest.put("terminal_name", pdmReq.terminalName());
        // Fixed value; the reference transaction ID and authorization number identify the payment
        // being credited.
        payRequest.put("txn_type", "credit");
        payRequest.put("reference_txn_id", pdmReq.referenceTxnId());
        payRequest.put("authorization_number", pdmReq.authorizationNumber());
        payRequest.put("expire_month", pdmReq.expireMonth());
        payRequest.put("expire_year", pdmReq.expireYear());
        payRequest.put("card_number", pdmReq.cardNumber());

        // A single item with one unit, so the item price equals the full refund amount.
        HashMap<String, Object> itemForReversePay = new HashMap<>();
        itemForReversePay.put("name","Pen");
        itemForReversePay.put("type","I");
        itemForReversePay.put("unit_price",amount);
        itemForReversePay.put("units_number",1);

        payRequest.put("items", List.of(itemForReversePay));

        String appKey = config.apiKey();
        String secret = config.apiSecret();

        // Seconds since the epoch; the same string is both signed and sent as the request-time
        // header, so the two must not diverge.
        long timestamp = Instant.now().getEpochSecond();
        String timestampStr = String.valueOf(timestamp);

        String nonce = pdmReq.nonce();

        String keyMaterial = secret + timestampStr + nonce;

        // HMAC-SHA256 keyed with secret, timestamp and nonce concatenated in that order, computed
        // over the app key and hex-encoded; changing the order of the key parts changes the token.
        String accessKey = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, keyMaterial).hmacHex(appKey);

        ResponseEntity<TranzilaPayReverseResponse> rspEnt = restClient.post()
                .uri(refundUrl)
                .header("X-tranzila-api-access-token", accessKey)
                .header("X-tranzila-api-app-key", config.apiKey())
                .header("X-tranzila-api-request-time", timestampStr)
                .header("X-tranzila-api-nonce", pdmReq.nonce())
                .contentType(MediaType.APPLICATION_JSON)
                .body(payRequest)
                .retrieve().toEntity(TranzilaPayReverseResponse.class);

        // A missing body fails here; a body without transaction_result still maps, giving a null
        // PDM result.
        TranzilaPayReverseResponse body = Objects.requireNonNull(
                rspEnt.getBody(),
                "Tranzila response body must not be null");

        // httpStatus is put first so the map keeps it ahead of the tranzila payload.
        LinkedHashMap<String, Object> responseMap = new LinkedHashMap<>();
        responseMap.put("httpStatus", rspEnt.getStatusCode().value());
        responseMap.put("tranzila", TranzilaPayReverseResponsePdm.fromTranzila(body));

        return responseMap;
    }
}
