/*
 * Forwards a sale cancellation to the RAO service as a real-time request. execute reads the
 * caller's "body" object from the context, posts it unchanged to {url}/api/rao/sale/cancel and
 * turns the outcome into a result map. A reply becomes httpStatus 200 with its body. An HTTP error
 * becomes its status with the raw error text, and any other client failure becomes ERC 3 with a
 * message. req() registers the class under RAO_CANCEL_SALE.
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
class RaoRtrCancelSale implements RealTimeRequest {

  /**
   * Client injected under the wc3rdPartyApi qualifier; the post in execute goes through it.
   */
  private final RestClient restClient;
  private final RaoConfigService raoConfigService;
  private final RaoProperties raoProps;

  RaoRtrCancelSale(
      @Qualifier("wc3rdPartyApi") RestClient restClient,
      RaoConfigService raoConfigService,
      RaoProperties raoProps) {
    this.restClient = restClient;
    this.raoConfigService = raoConfigService;
    this.raoProps = raoProps;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.RAO_CANCEL_SALE;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    final var area = ctx.global().getPdm().getZone().getArea();
    raoConfigService.fetchConfigRtr(area);

    // The payload is read as a plain Object, so whatever the context holds under "body" is
    // serialised as it is.
    final var iniSaleRequest = ctx.getLocalObject("body", Object.class);

    try {
      final var uri =
          UriComponentsBuilder.fromUriString(raoProps.getUrl())
              .pathSegment("api", "rao", "sale", "cancel")
              .build()
              .toUri();

      final var confirmSateResponse =
          restClient.post().uri(uri).body(iniSaleRequest).retrieve().body(Object.class);

      return Map.of(
          "httpStatus", 200, "body", confirmSateResponse != null ? confirmSateResponse : "");

    } catch (RestClientResponseException e) {
      return Map.of("httpStatus", e.getStatusCode().value(), "body", e.getResponseBodyAsString());
    } catch (ResourceAccessException e) {
      return Map.of("ERC", 3, "ERM", "Cannot access Applejack API.");
    } catch (RestClientException e) {
      return Map.of(
          "ERC", 3, "ERM", e.getMostSpecificCause().getMessage());
    }
  }
}
