/*
 * Implements the HKS_SELL_CART real-time request. execute resolves the area through the context's
 * pdm, zone and area chain and loads its settings. It then takes a DtoHksCartReq from the
 * context's local objects, serializes it to JSON and posts it with basic auth to
 * <baseUrl>/pos/sale. A successful reply is parsed into per-item results. Failures use the same
 * httpStatus/body and ERC/ERM map keys as the cancellation and catalog requests.
 */
package de.melnoto.pcon.features.partners.hks;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Posts a sale with the cart items to the partner.
 */
@Component
class HksRtrSellCart implements RealTimeRequest {

    private final RestClient restClient;
    private final HksConfigService hksConfigService;

    public HksRtrSellCart(
            @Qualifier("wc3rdPartyApi") RestClient restClient,
            HksConfigService hksConfigService
    ) {
        this.restClient = restClient;
        this.hksConfigService = hksConfigService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.HKS_SELL_CART;
    }


    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {

        var area = ctx.global().getPdm().getZone().getArea();
        var config = hksConfigService.fetchConfigRtr(area);
        // The cart must be stored in the context as a DtoHksCartReq; it is sent as ItemsToSale
        // plus PaymentInfo.
        var cart = ctx.getLocalObject(DtoHksCartReq.class);

        // post sale with list of items
        try {
            // Serialization happens before the HTTP call, so a JacksonException means nothing was
            // sent and is reported through the ERC 3 branch.
            var cartStr = new ObjectMapper().writeValueAsString(cart);
            var saleUri = UriComponentsBuilder.fromUriString(config.baseUrl())
                    .pathSegment("pos", "sale")
                    .build().toUri();
            // Accept and Content-Type are set as raw headers with the JSON value, which has the
            // same effect as the contentType/accept calls used in the cancellation request. The
            // body is the prebuilt JSON string.
            var responseEntity = restClient.post()
                    .uri(saleUri)
                    .header(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                    .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                    .headers(h -> h.setBasicAuth(config.user(), config.password()))
                    .body(cartStr)
                    .retrieve()
                    .toEntity(DtoHksRespSale.class);

            // HashMap rather than Map.of, because the parsed body may be null.
            var result = new HashMap<String, Object>();
            result.put("httpStatus", responseEntity.getStatusCode().value());
            result.put("body", responseEntity.getBody());
            return result;

        } catch (RestClientResponseException e) {
            // Error statuses from retrieve return the raw response text, not a DtoHksRespSale.
            return Map.of(
                    "httpStatus", e.getStatusCode().value(),
                    "body", e.getResponseBodyAsString()
            );

        } catch (RestClientException e) {
            // This catch must stay below the response catch because it is the supertype. It
            // reports ERC 3 with the most specific cause's message.
            return Map.of(
                    "ERC", 3,
                    "ERM", e.getMostSpecificCause().getMessage()
            );
        } catch (JacksonException e) {
            // A payload that Jackson cannot write yields ERC 3 with Jackson's message.
            return Map.of(
                    "ERC", 3,
                    "ERM", e.getMessage()
            );
        }
    }

    /**
     * Cart line: the field named articleNumber is sent under the ArticleId key, not ArticleNumber.
     * Amount is an Integer count.
     */
    private record DtoHksCartItem(
            @JsonProperty("ArticleId")
            String articleNumber,
            @JsonProperty("Amount")
            Integer amount,
            @JsonProperty("HardwareSerial")
            String hardwareSerial,
            @JsonProperty("Id")
            String id
    ) {
    }

    /**
     * PaymentType is passed through as an Integer code without interpretation here.
     */
    private record DtoHksPaymentInfo(
            @JsonProperty("PaymentType")
            Integer paymentType,
            @JsonProperty("BrandName")
            String brandName
    ) {

    }

    private record DtoHksCartReq(
            @JsonProperty("ItemsToSale")
            List<DtoHksCartItem> cartItems,
            @JsonProperty("PaymentInfo")
            DtoHksPaymentInfo paymentInfo
    ) {
    }

    /**
     * Per-item outcome of the sale. ResultCode and ErrorMessage are returned inside the body
     * unchecked, so httpStatus alone does not reflect them.
     */
    private record DtoHksRespSaleItem(
            @JsonProperty("Id")
            String id,
            @JsonProperty("ResultCode")
            Integer resultCode,
            @JsonProperty("ErrorMessage")
            String errorMessage,
            @JsonProperty("MediumNumber")
            Integer mediumNumber,
            @JsonProperty("HardwareSerial")
            String hardwareSerial
    ) {
    }

    /**
     * Top-level sale reply: a receipt number plus one entry per sold item.
     */
    private record DtoHksRespSale(
            @JsonProperty("ReceiptNumber")
            String receiptNumber,
            @JsonProperty("SaleItemResponses")
            List<DtoHksRespSaleItem> saleItems
    ) {
    }
}
