/*
 * Checks a card identifier against the Feratel checkpoint API and turns the answer into a result
 * map. execute takes the area from the PDM's zone and the card ID from the local value "KNN". It
 * loads that area's Feratel config and gets a bearer token from the OAuth2 token manager. Then it
 * posts to the checkpoint's check endpoint. A successful call yields ERC 0 with the card fields,
 * and every caught HTTP or client failure yields ERC 8 with a message.
 */
package de.melnoto.pcon.features.partners.feratel;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.common.token_manager.Oauth2TokenManager;
import de.melnoto.pcon.model.Area;

import java.math.BigInteger;
import java.net.URI;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;

/** Real-time request: Feratel KWC01 check card. */
@Component
class FeratelRtrKwc01Check implements RealTimeRequest {

  private static final Logger log = LoggerFactory.getLogger(FeratelRtrKwc01Check.class);

  private RestClient restClient;
  private FeratelConfigService configService;
  private final Oauth2TokenManager oAuthTokenManager;

  public FeratelRtrKwc01Check(
      FeratelConfigService configService,
      @Qualifier("wc3rdPartyApi") RestClient restClient,
      Oauth2TokenManager oAuth2TokenManager) {
    this.configService = configService;
    this.restClient = restClient;
    this.oAuthTokenManager = oAuth2TokenManager;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.FERATEL_KWC01_CHECK_CARD;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    Area area = ctx.global().getPdm().getZone().getArea();
    String cardId = ctx.getLocalString("KNN");
    log.debug("Card ID {}.", cardId);
    // The token ID is derived from the area and config and is the key handed to the token manager.
    // The supplier builds a Feratel client flow from the same config.
    FeratelConfigDto config = configService.fetchConfigRtr(area);
    String tokenId = FeratelConfigService.createTokenId(area, config);
    final String token =
        oAuthTokenManager.getAuthToken(tokenId, () -> new FeratelOAuth2ClientFlow(config));
    // Each pathSegment argument is one encoded segment. With tenant "t1", checkpoint "cp7" and
    // card "123" this gives API_BASE + /v1/t1/secure/checkpoints/cp7/check?identifier=123.
    URI cardCheckUri =
        UriComponentsBuilder.fromUri(FeratelConfigDto.API_BASE)
            .pathSegment(
                "v1",
                config.tenantId(),
                "secure",
                "checkpoints",
                config.checkPointId(),
                "check")
            .queryParam("identifier", cardId)
            .build()
            .toUri();
    try {
      FeratelCheckResponse checkResponse =
          restClient
              .post()
              .uri(cardCheckUri)
              .headers(h -> h.setBearerAuth(token))
              .retrieve()
              .body(FeratelCheckResponse.class);
      // A missing body is tolerated: the Optional chain then gives cardValid "0" and an empty
      // cardNr.
      Optional<FeratelCheckResponse> oResponse = Optional.ofNullable(checkResponse);
      // Only an explicit TRUE maps to "1"; false or a null flag both give "0".
      String cardValid =
          oResponse
              .map(FeratelCheckResponse::cardValid)
              .map(v -> Boolean.TRUE.equals(v) ? "1" : "0")
              .orElse("0");
      // cardNr is the Optional itself, never null. It is empty when there is no body, no
      // identification or no card number, because map turns a null result into empty.
      Optional<BigInteger> cardNumber =
          oResponse
              .flatMap(r -> Optional.ofNullable(r.identification()))
              .map(i -> i.cardNumber());
      // Map.of throws on null values, which none of these three can be.
      return Map.of(
          "ERC", 0,
          "cardValid", cardValid,
          "cardNr", cardNumber);
    } catch (HttpClientErrorException e) {
      // This catch must stay before RestClientException because HttpClientErrorException is its
      // subclass (4xx responses). Swapping them would send 4xx errors to the generic message.
      log.debug(
          "Feratel rejected the card. Status code {}, body {}",
          e.getStatusCode(),
          e.getResponseBodyAsString());
      // The ERM carries status and reason phrase, e.g. "404 - Not Found".
      return Map.of(
          "ERC", 8,
          "ERM", e.getStatusCode().value() + " - " + e.getStatusText());
    } catch (RestClientException e) {
      // Other client failures, such as 5xx or I/O errors, only get the generic text.
      log.debug("Feratel API error: {}", e.getMessage());
      return Map.of(
          "ERC", 8,
          "ERM", "API error.");
    }
  }
}
