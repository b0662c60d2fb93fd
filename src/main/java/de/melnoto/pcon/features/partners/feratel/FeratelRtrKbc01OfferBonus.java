/*
 * Finds the highest bonus a card qualifies for. With one bearer token it checks the 100% service,
 * then the 50% service, then plain validity, and stops at the first check that reports an
 * assignment. Each check is a GET on the checkpoint check endpoint, with the service id as an
 * extra path segment when one is given. The result holds the HTTP status of the deciding check and
 * a nested map with the outcome's code and an optional localized user text. A 401 answer carrying
 * a check state counts as "not assigned"; other client errors propagate.
 */
package de.melnoto.pcon.features.partners.feratel;

import de.melnoto.pcon.config.mvc.PdmObjectMapperWrapper;
import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.common.token_manager.Oauth2TokenManager;
import de.melnoto.pcon.model.Area;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.node.ObjectNode;

@NullMarked
@Component
public class FeratelRtrKbc01OfferBonus implements RealTimeRequest {
    private final PdmObjectMapperWrapper pdmObjectMapperWrapper;
    private final static Logger log = LoggerFactory.getLogger(
            FeratelRtrKbc01OfferBonus.class);

    private RestClient restClient;
    private FeratelConfigService configService;
    private final Oauth2TokenManager oAuthTokenManager;

    public FeratelRtrKbc01OfferBonus(
            FeratelConfigService configService,
            @Qualifier("wc3rdPartyApi") RestClient restClient,
            Oauth2TokenManager oAuth2TokenManager,
            PdmObjectMapperWrapper pdmObjectMapperWrapper) {

        this.configService = configService;
        this.restClient = restClient;
        oAuthTokenManager = oAuth2TokenManager;
        this.pdmObjectMapperWrapper = pdmObjectMapperWrapper;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.FERATEL_KBC01_OFFER_BONUS;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        Area area = ctx.global().getPdm().getZone().getArea();
        // The card id is read from the local value "KNN" and sent as the "identifier" query
        // parameter.
        String cardId = ctx.getLocalString("KNN");
        Optional<String> userLang = ctx.getLocalStringO("language");

        log.debug("Card ID {}.", cardId);

        FeratelConfigDto config = configService.fetchConfigRtr(area);
        // A single token serves all of the up to three checks below. Its key includes the config
        // version, so a saved config change leads to a different cache entry.
        String tokenId = FeratelConfigService.createTokenId(area, config);
        String bearerToken = oAuthTokenManager.getAuthToken(tokenId,
                () -> new FeratelOAuth2ClientFlow(config));

        // A blank service id skips this tier without any remote call.
        if (StringUtils.isNotBlank(config.cardBonus100Id())) {
            ServiceAssignmentTestResult testResult =
                    testServiceAssignment(cardId,
                    config.cardBonus100Id(), bearerToken,
                    config);

            if (testResult.assigned()) {
                Optional<String> userText = FeratelConfigService.extractUserText(
                        testResult.response(), userLang);

                log.trace("Bonus 100% is available. Text: {}", userText);

                return createPdmResponse(FeratelCardFeature.BONUS_100,
                        userText, testResult.status());
            }
        }

        // Also reached when the 100% check ran but reported no assignment.
        log.trace("Bonus 100% is not available");

        if (StringUtils.isNotBlank(config.cardBonus50Id())) {
            ServiceAssignmentTestResult testResult =
                    testServiceAssignment(cardId,
                    config.cardBonus50Id(), bearerToken,
                    config);

            if (testResult.assigned()) {
                Optional<String> userText = FeratelConfigService.extractUserText(
                        testResult.response(), userLang);

                log.trace("Bonus 50% is available. Text: {}", userText);

                return createPdmResponse(FeratelCardFeature.BONUS_50,
                        userText, testResult.status());
            }
        }

        log.trace("Bonus 50% is not available");

        // A null service id adds no path segment, so this checks only card validity. An invalid
        // card still returns normally, with INVALID_CARD and the status of this check, for example
        // 401.
        ServiceAssignmentTestResult testResult =
                testServiceAssignment(cardId, null,
                bearerToken, config);
        boolean cardValid = testResult.assigned();
        Optional<String> userText = FeratelConfigService.extractUserText(
                testResult.response(), userLang);

        log.atTrace()
                .setMessage("Card is {}")
                .addArgument(() -> cardValid ? "valid" : "invalid")
                .log();

        return createPdmResponse(
                cardValid ? FeratelCardFeature.VALID_CARD
                        : FeratelCardFeature.INVALID_CARD, userText,
                testResult.status());
    }

    /**
     * The outer Map.of is immutable; the inner HashMap allows the text to be left out. Example:
     * BONUS_50, text "Hi" and status 200 give {httpStatus=200, feratel={bonusName=bonus_50,
     * userText=Hi}}.
     */
    Map<String, Object> createPdmResponse(
            FeratelCardFeature bonus,
            Optional<String> userText,
            HttpStatusCode statusCode) {

        HashMap<Object, Object> feratelMap = new HashMap<>(2);
        feratelMap.put("bonusName", bonus.pdmCode());
        userText.ifPresent(text -> feratelMap.put("userText", text));

        return Map.of(
                "httpStatus", statusCode.value(),
                "feratel", feratelMap);
    }

    private ServiceAssignmentTestResult testServiceAssignment(
            String cardId,
            @Nullable String serviceId,
            String bearerToken,
            FeratelConfigDto config) {

        // Example: tenant t1, checkpoint c9, card 123 and service s5 give
        // /v1/t1/secure/checkpoints/c9/check/s5?identifier=123. The builder keeps path and query
        // apart, so a segment added after queryParam still lands in the path.
        UriComponentsBuilder pathBuilder =
                UriComponentsBuilder.fromUri(FeratelConfigDto.API_BASE)
                        .pathSegment(
                                "v1", config.tenantId(),
                                "secure", "checkpoints",
                                config.checkPointId(), "check")
                        .queryParam("identifier", cardId);

        if (serviceId != null) {
            pathBuilder.pathSegment(serviceId);
        }

        // encode() on the builder encodes the tenant, checkpoint, service and card values before
        // they are assembled.
        URI uri = pathBuilder.encode().build().toUri();

        try {
            ResponseEntity<ObjectNode> responseEntity =
                    restClient.get()
                            .uri(uri)
                            .headers(h -> h.setBearerAuth(bearerToken))
                            .retrieve()
                            .toEntity(ObjectNode.class);

            ObjectNode response = responseEntity.getBody();

            // path() returns a missing node when "valid" is absent, and asBoolean then yields
            // false, so a body without the flag means "not assigned".
            return new ServiceAssignmentTestResult(
                    response.path("valid").asBoolean(),
                    response,
                    responseEntity.getStatusCode());
        } catch (HttpClientErrorException.Unauthorized e) {
            // An unauthorized answer carrying a check state is a regular "not assigned" result
            try {
                // Reading the error body can fail on non-JSON content; the inner catch handles
                // that.
                ObjectNode responseBody =
                        e.getResponseBodyAs(ObjectNode.class);

                // Only a body with a check state is turned into a regular result, keeping the 401
                // status and the body for user text lookup.
                if (responseBody != null
                        && !responseBody.at("/checkState").isMissingNode()) {
                    log.debug(
                            "Failed to get bonus for service {} and card {}. " +
                                    "{}.",
                            serviceId, cardId, e.getStatusCode());

                    return new ServiceAssignmentTestResult(
                            false,
                            responseBody,
                            e.getStatusCode());
                }
            } catch (RuntimeException parseError) {
                // The parse failure is only logged; the original 401 is rethrown below.
                log.debug(
                        "Cannot parse unauthorized response body for service" +
                                " {} and card {}.",
                        serviceId, cardId, parseError);
            }

            // A 401 without a usable check state propagates. Other HTTP errors are not caught in
            // this method at all.
            throw e;
        }
    }

    /**
     * Holds one check's outcome: the assignment flag, the body used for user text lookup, and the
     * HTTP status reported to the PDM.
     */
    record ServiceAssignmentTestResult(
            boolean assigned,
            ObjectNode response,
            HttpStatusCode status) {
    }


}
