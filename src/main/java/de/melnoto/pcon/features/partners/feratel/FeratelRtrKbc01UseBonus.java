/*
 * Redeems a card bonus by sending a POST to the same checkpoint check endpoint used when offering
 * bonuses. The optional service id segment is chosen from the "bonusName" code the PDM sends back,
 * which maps to one of the two configured bonus tiers. The result holds the HTTP status and a
 * nested map with the "valid" flag and an optional localized user text. No exception is caught
 * here, so any failure from the client or from body handling propagates to the caller.
 */
package de.melnoto.pcon.features.partners.feratel;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.common.token_manager.Oauth2TokenManager;
import de.melnoto.pcon.model.Area;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.NullMarked;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.node.ObjectNode;

@NullMarked
@Component
public class FeratelRtrKbc01UseBonus implements RealTimeRequest {
    private final static Logger log = LoggerFactory.getLogger(
            FeratelRtrKbc01UseBonus.class);

    private RestClient restClient;
    private FeratelConfigService configService;
    private final Oauth2TokenManager oAuthTokenManager;

    public FeratelRtrKbc01UseBonus(
            FeratelConfigService configService,
            @Qualifier("wc3rdPartyApi") RestClient restClient,
            Oauth2TokenManager oAuth2TokenManager) {

        this.configService = configService;
        this.restClient = restClient;
        oAuthTokenManager = oAuth2TokenManager;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.FERATEL_KBC01_USE_CARD;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        Area area = ctx.global().getPdm().getZone().getArea();
        String cardId = ctx.getLocalString("KNN");
        Optional<String> userLang = ctx.getLocalStringO("language");
        FeratelConfigDto config = configService.fetchConfigRtr(area);
        // Example: "bonus_100" maps to BONUS_100 and then to cardBonus100Id. "valid" or "invalid"
        // throws RuntimeException before any remote call, and an unknown code throws
        // EnumIndexOutOfBoundsException. A missing "bonusName" leaves the segment out.
        Optional<String> serviceId = ctx.getLocalStringO("bonusName")
                .map(FeratelCardFeature::fromPdmCode)
                .map(f -> mapFeatureToServiceId(f, config));

        log.debug("Card ID {}, service {}.", cardId, serviceId.orElse("N/A"));

        UriComponentsBuilder pathBuilder = UriComponentsBuilder.fromUri(
                        FeratelConfigDto.API_BASE)
                .pathSegment("v1", config.tenantId(),
                        "secure", "checkpoints", config.checkPointId(),
                        "check")
                .queryParam("identifier", cardId);

        // The segment is appended after the query parameter, yet the builder still places it in
        // the path.
        serviceId.ifPresent(pathBuilder::pathSegment);

        URI uri = pathBuilder.encode().build().toUri();
        // This uses the same key scheme as the offer request, so both requests share a cached
        // token for the same area and config version.
        String tokenId = FeratelConfigService.createTokenId(area, config);
        String bearerToken = oAuthTokenManager.getAuthToken(tokenId,
                () -> new FeratelOAuth2ClientFlow(config));
        ResponseEntity<ObjectNode> response = restClient.post()
                .uri(uri)
                .headers(h -> h.setBearerAuth(bearerToken))
                .retrieve()
                .toEntity(ObjectNode.class);
        // An empty response body throws NullPointerException at this point.
        ObjectNode body = Objects.requireNonNull(response.getBody());
        Optional<String> userText = FeratelConfigService.extractUserText(
                body,
                userLang);

        log.atDebug()
                .setMessage("Bonus used, {}")
                .addArgument(() -> userText.orElse("N/A"))
                .log();

        HashMap<Object, Object> feratelMap = new HashMap<>(2);
        // Unlike the offer check, a missing "valid" field is read with an explicit false default.
        feratelMap.put("valid", body.path("valid").asBoolean(false));
        userText.ifPresent(t -> feratelMap.put("userText", t));

        return Map.of(
                "httpStatus", response.getStatusCode().value(),
                "feratel", feratelMap
        );
    }

    private String mapFeatureToServiceId(
            FeratelCardFeature feature,
            FeratelConfigDto config) {

        // The switch covers every constant, so adding a constant forces a decision here. Only the
        // two bonus tiers map to a service id.
        return switch (feature) {
            case BONUS_100 -> config.cardBonus100Id();
            case BONUS_50 -> config.cardBonus50Id();
            case VALID_CARD, INVALID_CARD -> throw new RuntimeException(
                    "Bonus for feature " + feature + " is not supported.");
        };
    }
}
