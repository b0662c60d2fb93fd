/*
 * Confirms a sale with the RAO service. execute reads a RaoPdmConfirmSaleRequest from the
 * context's "body", attaches the current PDM through addPdm, posts the result to
 * {url}/api/rao/sale/confirm and wraps the untyped reply. Success yields httpStatus 200 with the
 * body, or "" when the body is empty, because Map.of rejects null values. Error replies become
 * httpStatus/body entries and transport failures become ERC/ERM entries.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrConfirmSale implements RealTimeRequest {

  private final RestClient restClient;
  private final RaoConfigService raoConfigService;
  private final RaoProperties raoProps;

  RaoRtrConfirmSale(
      @Qualifier("wc3rdPartyApi") RestClient restClient,
      RaoConfigService raoConfigService,
      RaoProperties raoProps) {
    this.restClient = restClient;
    this.raoConfigService = raoConfigService;
    this.raoProps = raoProps;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.RAO_CONFIRM_SALE;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {

    final var pdm = ctx.global().getPdm();
    final var area = pdm.getZone().getArea();
    raoConfigService.fetchConfigRtr(area);

    final var confirmSaleRequest =
        ctx.getLocalObject("body", RaoPdmConfirmSaleRequest.class);

    // addPdm runs before the try, so an exception it throws is not turned into an ERC result but
    // reaches the caller.
    final var confirmSaleRequestWithPdm =
        confirmSaleRequest.addPdm(pdm);

    try {
      final var uri =
          UriComponentsBuilder.fromUriString(raoProps.getUrl())
              .pathSegment("api", "rao", "sale", "confirm")
              .build()
              .toUri();

      final var confirmSateResponse =
          restClient
              .post()
              .uri(uri)
              .body(confirmSaleRequestWithPdm)
              .retrieve()
              .body(Object.class);

      return Map.of("httpStatus", 200, "body", confirmSateResponse != null ? confirmSateResponse : "");

    } catch (RestClientResponseException e) {
      // Reached for 4xx and 5xx replies. This catch and the next must stay above
      // RestClientException, their superclass, or the compiler rejects them as unreachable.
      return Map.of("httpStatus", e.getStatusCode().value(), "body", e.getResponseBodyAsString());
    } catch (ResourceAccessException e) {
      // ResourceAccessException signals an I/O failure such as a refused connection or a timeout,
      // so there is no status to forward and ERC 3 is used instead.
      return Map.of("ERC", 3, "ERM", "Cannot access Applejack API.");
    } catch (RestClientException e) {
      return Map.of(
          "ERC", 3, "ERM", e.getMostSpecificCause().getMessage());
    }
  }
}
