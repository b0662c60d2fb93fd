/*
 * Creates, reads and cancels payments with an external payment API for a Pdm, using per-area
 * configuration that supplies an enabled flag, an endpoint and a signing key. Each public method
 * follows the same path: it loads the config, returns an ERC/ERM error map if the partner is
 * disabled, and builds the URI and the body. It then computes a Digest of the body, signs a
 * message made of method, path, host, date and digest with the private key, and sends these values
 * as headers through the injected RestClient. Responses pass through exchangeJsonSafeHeaders and
 * removeUnwantedFieldsFromResponse. The caller then gets a map with "body" and "statusCode".
 */
package de.melnoto.pcon.features.partners.satispay;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.math.BigDecimal;
import java.net.URI;
import java.security.PrivateKey;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.fellbaum.jemoji.EmojiManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

@Service
class SatispayService {
	
	private static final Logger log = LoggerFactory.getLogger(SatispayService.class);
    private final ObjectMapper objectMapper;
    private final RestClient restClient;
    private final SatispayConfigService satisPayConfigService;

    /**
     * The RestClient is the bean qualified "wc3rdPartyApi"; every request below uses it with
     * absolute URIs built from the config endpoint.
     */
    SatispayService(final SatispayConfigService satisPayConfigService, final ObjectMapper objectMapper, @Qualifier("wc3rdPartyApi") RestClient restClient) {
        this.satisPayConfigService = satisPayConfigService;
        this.objectMapper = objectMapper;
        this.restClient = restClient;
    }

    /**
     * Posts a MATCH_CODE payment for the given amount. The idempotency key is passed through
     * unchanged as the Idempotency-Key header, and the parking window goes into the request
     * metadata.
     */
    public Map<String, Object> createPayment(final Pdm pdm,
                                             final BigDecimal amount,
                                             final String currency,
                                             final String idempotencyKey,
                                             final OffsetDateTime parkStart,
                                             final OffsetDateTime parkEnd) {

        // Config is looked up by the area of the pdm's zone. A disabled partner is reported in the
        // returned map, not by an exception.
        SatispayConfigDto config = satisPayConfigService.fetchConfig(pdm.getZone().getArea());
        if (!config.enabled()) {
            return Map.of("ERC", 1, "ERM", "Satispay partner is disabled.");
        }
        // A missing key throws NullPointerException with the zone in the message, before any HTTP
        // call is made.
        SatispayConfigDto.SatispayKey key = Objects.requireNonNull(config.key(),
                "There is no Satispay key for Zone " + LoggerUtils.log(pdm.getZone()));

        // Emojis are stripped from both names before they go into external_code. For example, area
        // "North" and pdm "Gate 1" give "Parking North, Gate 1".
        String pureAreaName = EmojiManager.removeAllEmojis(pdm.getZone().getArea().getName());
        String purePdmName = EmojiManager.removeAllEmojis(pdm.getName());

        String externalCode = "Parking " + pureAreaName + ", " + purePdmName;

        ObjectNode metaData = objectMapper.createObjectNode();
        // Metadata carries the pdm id and both park times in ISO offset form, so the offset is
        // kept in the text.
        metaData.put("pdm_id", pdm.getId().toString());
        metaData.put("park_start", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(parkStart));
        metaData.put("park_end", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(parkEnd));

        // The amount is shifted two decimal places and then truncated by intValue. For example,
        // 12.345 becomes 1234.5 and is sent as 1234; fractions of a cent are dropped, not rounded.
        ObjectNode reqBody = objectMapper.createObjectNode();
        reqBody.put("flow", "MATCH_CODE");
        // Money unit, in cents, example 2000 for 20 EUR.
        reqBody.put("amount_unit", amount.scaleByPowerOfTen(2).intValue());
        reqBody.put("currency", currency);
        reqBody.put("external_code", externalCode);
        reqBody.put("callback_url", "");
        reqBody.put("redirect_url", "");
        reqBody.set("metadata", metaData);

        // The path segments are appended after any path already in the configured endpoint. The
        // result is encoded, so the signed path matches the request path.
        URI serviceUri = UriComponentsBuilder.fromUri(config.environment().endpoint())
                .pathSegment("g_business", "v1", "payments")
                .build().encode().toUri();

        log.trace("Service URI {}", serviceUri);
        // The body is serialized once, and this same string is both digested and sent. Serializing
        // it again could change the bytes and break the digest.
        String body = reqBody.toString();

        String hDigest = SatispayUtils.createDigest(body);

        log.trace("Body {}, Digest {}", body, hDigest);

        // The date is formatted once and used both in the signed message and in the Date header;
        // the two must match exactly.
        String hDate = DateTimeFormatter.RFC_1123_DATE_TIME.format(OffsetDateTime.now());

        // The closing quotes sit on the last line, so the signed message has no trailing newline.
        // Its header order is request-target, host, date, digest, and only the path is used, not
        // the query.
        String messageToSign = String.format(
                """
                (request-target): post %s
                host: %s
                date: %s
                digest: %s""", serviceUri.getPath(), serviceUri.getHost(), hDate, hDigest);

        log.info("Message to sing {}", messageToSign);

        // The private key is parsed from config on every call; no key object is cached in this
        // class.
        PrivateKey privateKey = SatispayUtils.readPrivateKey(key.privateKey());

        String signature = SatispayUtils.signData(messageToSign, privateKey);
        log.info("signature {}", signature);

        String hAuthorization = SatispayUtils.makeAuthorization(key.satispayId(), signature);
        log.info("Authorization {}", hAuthorization);

        // Only the create request sends Idempotency-Key; get and cancel omit it.
        var responseEntity = restClient.post()
                .uri(serviceUri)
                .contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.HOST, serviceUri.getHost())
                .header(HttpHeaders.DATE, hDate)
                .header("Digest", hDigest)
                .header("Idempotency-Key", idempotencyKey)
                .header(HttpHeaders.AUTHORIZATION, hAuthorization)
                .body(body)
                .exchange(exchangeJsonSafeHeaders());
        // A response without a body throws instead of returning. This also keeps Map.of, which
        // rejects null values, from failing.
        JsonNode respBody = Objects.requireNonNull(responseEntity.getBody(), "Satispay response body is empty");
        removeUnwantedFieldsFromResponse(respBody);
        return Map.of("body", respBody, "statusCode", responseEntity.getStatusCode().value());
    }

    /**
     * Reads one payment by id. A GET has no body, so the digest and signature cover an empty body.
     */
    public Map<String, Object> getPayment(final Pdm pdm, final String paymentId, final Optional<Integer> responseWaitTime) {

    	Area area = pdm.getZone().getArea();
    	SatispayConfigDto config = satisPayConfigService.fetchConfig(area);
        if (!config.enabled()) {
            return Map.of("ERC", 1, "ERM", "Satispay partner is disabled.");
        }
        SatispayConfigDto.SatispayKey key = Objects.requireNonNull(config.key(),
                "There is no Satispay key for Zone " + area.getId());

        URI serviceUri = UriComponentsBuilder.fromUri(config.environment().endpoint())
                .pathSegment("g_business", "v1", "payments", paymentId)
                .build().encode().toUri();

        log.trace("Service URI {}", serviceUri);

        // The digest of the empty string is still required, because the signed message always
        // includes a digest line.
        String hDigest = SatispayUtils.createDigest("");
        log.trace("Digest of body {}", hDigest);

        String hHost = serviceUri.getHost();

        String hDate = DateTimeFormatter.RFC_1123_DATE_TIME.format(OffsetDateTime.now());

        String messageToSign = String.format(
                """
                (request-target): get %s
                host: %s
                date: %s
                digest: %s""", serviceUri.getPath(), hHost, hDate, hDigest);

        log.trace("Message to sign {}", messageToSign);

        PrivateKey privateKey = SatispayUtils.readPrivateKey(key.privateKey());

        String signature = SatispayUtils.signData(messageToSign, privateKey);
        log.trace("signature {}", signature);

        String hAuthorization = SatispayUtils.makeAuthorization(key.satispayId(), signature);
        log.info("Authorization {}", hAuthorization);

        RestClient.RequestHeadersSpec<?> req = restClient.get()
                .uri(serviceUri)
                .accept(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.HOST, hHost)
                .header(HttpHeaders.DATE, hDate)
                .header("Digest", hDigest)
                .header(HttpHeaders.AUTHORIZATION, hAuthorization);
            // The wait-time header is added only when a value is present. It is not part of the
            // signed message, so it does not affect the signature.
            responseWaitTime.ifPresent(r -> req.header("x-satispay-response-wait-time", r.toString()));
        var responseEntity = req.exchange(exchangeJsonSafeHeaders());

        log.trace("Response: {}", responseEntity);
        // The same null-body check and field stripping as in createPayment apply here.
        JsonNode respBody = Objects.requireNonNull(responseEntity.getBody(), "Satispay response body is empty");
        removeUnwantedFieldsFromResponse(respBody);
        return Map.of("body", respBody, "statusCode", responseEntity.getStatusCode().value());
    }

    /**
     * Cancels or refunds a payment by sending a PUT with action CANCEL_OR_REFUND to the payment's
     * own path.
     */
    public Map<String, Object> cancelPayment(final Pdm pdm,
                                             final String paymentId) {

        SatispayConfigDto config = satisPayConfigService.fetchConfig(pdm.getZone().getArea());
        if (!config.enabled()) {
            return Map.of("ERC", 1, "ERM", "Satispay partner is disabled.");
        }
        SatispayConfigDto.SatispayKey key = Objects.requireNonNull(config.key(),
                "There is no Satispay key for Zone " + LoggerUtils.log(pdm.getZone()));

        ObjectNode reqBody = objectMapper.createObjectNode();
        reqBody.put("action", "CANCEL_OR_REFUND");

        URI serviceUri = UriComponentsBuilder.fromUri(config.environment().endpoint())
                .pathSegment("g_business", "v1", "payments", paymentId)
                .build().encode().toUri();

        log.trace("Service URI {}", serviceUri);
        String body = reqBody.toString();

        String hDigest = SatispayUtils.createDigest(body);

        log.trace("Body {}, Digest {}", body, hDigest);

        String hDate = DateTimeFormatter.RFC_1123_DATE_TIME.format(OffsetDateTime.now());

        // The method word in the signed message must match the HTTP verb; here it is put, while
        // the other two methods use post and get.
        String messageToSign = String.format(
                """
                (request-target): put %s
                host: %s
                date: %s
                digest: %s""", serviceUri.getPath(), serviceUri.getHost(), hDate, hDigest);

        log.info("Message to sing {}", messageToSign);

        PrivateKey privateKey = SatispayUtils.readPrivateKey(key.privateKey());

        String signature = SatispayUtils.signData(messageToSign, privateKey);
        log.info("signature {}", signature);

        String hAuthorization = SatispayUtils.makeAuthorization(key.satispayId(), signature);
        log.info("Authorization {}", hAuthorization);

        var responseEntity = restClient.put()
                .uri(serviceUri)
                .contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.HOST, serviceUri.getHost())
                .header(HttpHeaders.DATE, hDate)
                .header("Digest", hDigest)
                .header(HttpHeaders.AUTHORIZATION, hAuthorization)
                .body(body)
                .exchange(exchangeJsonSafeHeaders());
        // The response is handled as in the other methods: the body must be non-null, fields are
        // stripped, and the status is returned as an int.
        JsonNode respBody = Objects.requireNonNull(responseEntity.getBody(), "Satispay response body is empty");
        removeUnwantedFieldsFromResponse(respBody);
        return Map.of("body", respBody, "statusCode", responseEntity.getStatusCode().value());
    }

    // Remove invalid headers, like content-length
    static RestClient.RequestHeadersSpec.ExchangeFunction<ResponseEntity<JsonNode>> exchangeJsonSafeHeaders() {
        // Entries are lowercase and keys are lowercased before the check, so "Content-Length" and
        // "content-length" are both dropped.
        Set<String> badHeaders = Set.of("content-length", "date", "server", ":status");
        // Every header except the listed ones is copied into a new HttpHeaders; the response's own
        // headers are left unchanged.
        UnaryOperator<HttpHeaders> filterHeaders = h -> {
            HttpHeaders nh = new HttpHeaders();
            h.forEach((key, value) -> {
                if (!badHeaders.contains(key.toLowerCase())) {
                    nh.put(key, value);
                }
            });
            return nh;
        };
        // The body is read as JsonNode whatever the status code. With exchange, error statuses
        // reach the caller as an ordinary entity instead of being raised by status handlers.
        return (request, response) ->
                        ResponseEntity.status(response.getStatusCode())
                        .headers(filterHeaders.apply(response.getHeaders()))
                        .body(response.bodyTo(JsonNode.class));
    }

    // Drops fields of the Satispay response that are not passed on to the caller
    static void removeUnwantedFieldsFromResponse(JsonNode spResp) {
        // Only object bodies are trimmed; arrays and scalar nodes are returned unchanged. Removing
        // a field that is absent has no effect.
        if (spResp instanceof ObjectNode on) {
            on.remove("redirect_url");

            on.remove("receiver");

            on.remove("description");
            on.remove("external_code");
            on.remove("metadata");

            on.remove("sender");
            on.remove("receiver");
        }
    }

}
