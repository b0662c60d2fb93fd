/*
 * Checks a guest card against a remote card-check REST API and returns the verdict as a result
 * map. execute loads the area's configuration and stops early if it is disabled. It then gets a
 * bearer token through getAccessToken and posts the card identifier to a checkpoint URL built from
 * the tenant and checkpoint ids. Tokens are cached per area id in accessTokens, and
 * requestAccessToken renews a token with a password-grant form post once its stored expiration has
 * passed.
 */
package de.melnoto.pcon.features.partners.feratel;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestParameterException;
import de.melnoto.pcon.model.Area;

import java.net.URI;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class FeratelRtr implements RealTimeRequest {
    private static final Logger log = LoggerFactory.getLogger(FeratelRtr.class);

    private static final String AUTH_URL = "https://idp.feratel.com/auth/realms/card-api/protocol/openid-connect/token";
    private static final String API_URL = "https://card-check-api.feratel.com";

    private RestClient restClient;
    private FeratelConfigService configService;
    /**
     * Cached token per area id, read and written only inside the synchronized getAccessToken, so
     * two threads never touch this plain HashMap at once.
     */
    private Map<Integer, FeratelTokenInfo> accessTokens = new HashMap<>();

    public FeratelRtr(FeratelConfigService configService, @Qualifier("wc3rdPartyApi") RestClient restClient) {
        this.configService = configService;
        this.restClient = restClient;
    }

    @Override
    public int getId() {
        return 24;
    }

    @Override
    public String getDescription() {
        return "Feratel, card check";
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        // The area comes from the zone of the requesting pdm and selects both the configuration
        // and the token cache entry.
        Area area = ctx.global().getPdm().getZone().getArea();

        var cardId = ctx.getLocalString("KNN");
        log.info("Feratel card check {}.", cardId);

        var config = configService.fetchConfig(area);
        // A disabled configuration answers with ERC 1 before any token is fetched or HTTP call is
        // made.
        if (!config.enabled()) {
            return Map.of("ERC", 1, "ERM", "Feratel service is disabled.");
        }
        // Called outside the try block, so a failure while getting the token propagates out of
        // execute instead of becoming an ERC 8 map.
        var token = getAccessToken(area.getId(), config);

        // The path is /v1/{tenantId}/secure/checkpoints/{checkPointId}/check, with the card id as
        // the identifier query parameter.
        URI cardCheckUri = UriComponentsBuilder.fromUriString(API_URL) //
                .pathSegment("v1", config.tenantId(), "secure", "checkpoints", config.checkPointId(), "check") //
                .queryParam("identifier", cardId) //
                .build().toUri();
        try {
            var checkRespone = restClient.post() //
                    .uri(cardCheckUri) //
                    .header("Authorization", "Bearer " + token) //
                    .retrieve() //
                    .body(FeratelCheckResponse.class);

            var oResponse = Optional.ofNullable(checkRespone);
            // A null response, a null cardValid or false all yield "0"; only Boolean TRUE yields
            // "1".
            var cardValid = oResponse.map(r -> r.cardValid()) //
                    .map(v -> Boolean.TRUE.equals(v) ? "1" : "0") //
                    .orElse("0");
            // Stays an empty Optional when the body or its identification is null.
            var cardNumber = oResponse.flatMap(r -> Optional.ofNullable(r.identification())) //
                    .map(i -> i.cardNumer());

            // cardNr holds the Optional itself, not the unwrapped number; both values are never
            // null, which Map.of requires.
            return Map.of("ERC", 0, //
                    "cardValid", cardValid, //
                    "cardNr", cardNumber);

        } catch (HttpClientErrorException e) {
            // HttpClientErrorException is a subclass of RestClientException and covers 4xx
            // answers, so it must be caught first; its status code and text, for example "404 -
            // Not Found", become the ERM.
            log.debug("Feratel rejected the card. Status code {}, body {}", e.getStatusCode(),
                    e.getResponseBodyAsString());
            return Map.of("ERC", 8, "ERM", e.getStatusCode().value() + " - " + e.getStatusText());

        } catch (RestClientException e) {
            // Any other client failure, such as a 5xx answer or a connection error, is reported
            // with a generic message.
            log.debug("Feratel API error: {}", e.getMessage());
            return Map.of("ERC", 8, "ERM", "API error.");
        }

    }

    /**
     * Synchronized, so concurrent callers wait for one renewal and then reuse its result instead
     * of each requesting a token; a missing entry is seeded with FeratelTokenInfo.INVALID and
     * checked like any other entry.
     */
    protected synchronized String getAccessToken(Integer areaId, FeratelConfigDto config) {
        var accessToken = accessTokens.computeIfAbsent(areaId, k -> FeratelTokenInfo.INVALID);
        // The cached value is returned only while its expiration is strictly after now; otherwise
        // a new token replaces the entry.
        if (accessToken.expiration().isAfter(LocalDateTime.now())) {
            return accessToken.value();
        }

        log.debug("Access token for area {} expired on {}.", areaId, accessToken.expiration());
        accessToken = requestAccessToken(config);

        accessTokens.put(areaId, accessToken);
        return accessToken.value();
    }

    /**
     * Posts the configured client and user credentials as a URL-encoded form with grant type
     * password; an HTTP error from the token endpoint propagates as a RestClientException.
     */
    private FeratelTokenInfo requestAccessToken(FeratelConfigDto config) {
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("client_id", config.clientId());
        formData.add("client_secret", config.clientSecret());
        formData.add("username", config.username());
        formData.add("password", config.password());
        formData.add("grant_type", "password");

        var authUri = UriComponentsBuilder.fromUriString(AUTH_URL).build().toUri();
        var token = restClient.post() //
                .uri(authUri) //
                .header("Content-Type", "application/x-www-form-urlencoded") //
                .body(formData) //
                .retrieve() //
                .body(FeratelTokenResponse.class);

        if (token != null) {
            // Expire the token 30 seconds early to avoid using it right at its end of life
            var expiration = LocalDateTime.now().plusSeconds(token.accessExpiresIn().intValue() - 30L);
            log.debug("Obtained new token. Duration {}s. It will expire on {}.", token.accessExpiresIn(), expiration);
            return new FeratelTokenInfo(expiration, token.accessToken());
        }
        // A null body becomes an exception, so a null token is never cached.
        throw new RealTimeRequestParameterException("Authorization failed, the answer was null.");
    }

}
