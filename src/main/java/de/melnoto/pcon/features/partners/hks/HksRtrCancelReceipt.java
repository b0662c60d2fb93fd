/*
 * Sends a receipt cancellation to the partner as the real-time request identified by
 * HKS_CANCEL_RECEIPT. execute reads the area through the context's pdm, zone and area chain,
 * fetches that area's stored settings and takes the cancellation payload from the context's local
 * objects. It serializes the payload to JSON and posts it with basic auth to
 * <baseUrl>/pos/cancellation/receipt. Every outcome is flattened into a map: httpStatus and body
 * when the partner answered, or ERC 3 and an ERM message when no answer or no request body could
 * be produced.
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
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Component
class HksRtrCancelReceipt implements RealTimeRequest {

    private final RestClient restClient;
    private final HksConfigService hksConfigService;

    public HksRtrCancelReceipt(
            @Qualifier("wc3rdPartyApi") RestClient restClient,
            HksConfigService hksConfigService
    ) {
        this.restClient = restClient;
        this.hksConfigService = hksConfigService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.HKS_CANCEL_RECEIPT;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {

        var area = ctx.global().getPdm().getZone().getArea();
        var config = hksConfigService.fetchConfigRtr(area);
        // The payload must be present in the context as a DtoHksReqCancel; its fields go out under
        // the partner's ReceiptNumber and CancelDate keys.
        var cancelReq = ctx.getLocalObject(DtoHksReqCancel.class);

        try {
            // Serializing here means a JacksonException surfaces before any request is sent and
            // lands in the ERC 3 branch below.
            var cancelStr = new ObjectMapper().writeValueAsString(cancelReq);
            var cancelUri = UriComponentsBuilder.fromUriString(config.baseUrl())
                    .pathSegment("pos", "cancellation", "receipt")
                    .build().toUri();
            var responseEntity = restClient.post()
                    .uri(cancelUri)
                    .contentType(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .headers(h -> h.setBasicAuth(config.user(), config.password()))
                    .body(cancelStr)
                    .retrieve()
                    .toEntity(DtoHksRespCancel.class);

            // A HashMap holds the success result because the response body may be null, and Map.of
            // rejects null values.
            var result = new HashMap<String, Object>();
            result.put("httpStatus", responseEntity.getStatusCode().value());
            result.put("body", responseEntity.getBody());
            return result;

        } catch (RestClientResponseException e) {
            // Error statuses raised by retrieve arrive here. The raw response text is returned, so
            // callers get a String body in this case but a DtoHksRespCancel on success.
            return Map.of(
                    "httpStatus", e.getStatusCode().value(),
                    "body", e.getResponseBodyAsString()
            );

        } catch (RestClientException e) {
            // This catch must follow the response catch, because RestClientResponseException is a
            // subtype. It covers failures without a usable response and reports the deepest
            // cause's message.
            return Map.of(
                    "ERC", 3,
                    "ERM", e.getMostSpecificCause().getMessage()
            );
        } catch (JacksonException e) {
            // Payload serialization failures reuse code 3, with Jackson's own message as ERM.
            return Map.of(
                    "ERC", 3,
                    "ERM", e.getMessage()
            );
        }
    }

    /**
     * Request shape read from the context; JsonProperty gives the partner's capitalized key names.
     */
    private record DtoHksReqCancel(
            @JsonProperty("ReceiptNumber")
            String receiptNumber,
            @JsonProperty("CancelDate")
            String cancelDate
    ) {
    }

    /**
     * Parsed reply of a successful cancellation. CancelMode is kept as a raw Integer and is not
     * interpreted here.
     */
    private record DtoHksRespCancel(
            @JsonProperty("ReceiptNumber")
            String receiptNumber,
            @JsonProperty("CancelMode")
            Integer cancelMode,
            @JsonProperty("CanceledBookings")
            List<DtoHksRespCanceledItem> banceledBookings
    ) {

    }

    private record DtoHksRespCanceledItem(
            @JsonProperty("ArticleNumber")
            String articleNumber,
            @JsonProperty("ShortText")
            String shortText,
            @JsonProperty("Amount")
            Integer amount,
            @JsonProperty("OriginalAmount")
            Integer originalAmount,
            @JsonProperty("Price")
            BigDecimal price
    ) {

    }
}
