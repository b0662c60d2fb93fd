/*
 * Sends a pay-by-amount calculation to the RAO service. execute takes a PbaPaytmentRequestPdm
 * stored in the context under "payment", posts it to {url}/api/rao/pay-by-amount/calculate and
 * returns httpStatus 200 with the reply. HTTP error replies keep their status and raw body text.
 * I/O failures and other client errors become ERC 3 with either a fixed message or the root
 * cause's message.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.rao.model.PbaPaytmentRequestPdm;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrPbaCalculate implements RealTimeRequest {

  private final RestClient restClient;
  private final RaoConfigService raoConfigService;
  private final RaoProperties raoProps;

  RaoRtrPbaCalculate(
      @Qualifier("wc3rdPartyApi") RestClient restClient,
      RaoConfigService raoConfigService,
      RaoProperties raoProps) {
    this.restClient = restClient;
    this.raoConfigService = raoConfigService;
    this.raoProps = raoProps;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.RAO_PBA_CALCULATE;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    final var area = ctx.global().getPdm().getZone().getArea();

    raoConfigService.fetchConfigRtr(area);

    // The key here is "payment", not "body" as in the sale requests, so the caller must store the
    // calculation under that name.
    final var pdmCalcluateReq = ctx.getLocalObject("payment",PbaPaytmentRequestPdm.class);

    try {
      // The path is built from fixed segments only, and no query parameters are added.
      final var uri =
          UriComponentsBuilder.fromUriString(raoProps.getUrl())
              .pathSegment("api", "rao", "pay-by-amount", "calculate")
              .build()
              .toUri();

      // An untyped reply is forwarded as-is; an empty body is sent as "".
      final var confirmSateResponse =
          restClient
              .post()
              .uri(uri)
              .body(pdmCalcluateReq)
              .retrieve()
              .body(Object.class);

      return Map.of("httpStatus", 200, "body", confirmSateResponse != null ? confirmSateResponse : "");

    } catch (RestClientResponseException e) {
      return Map.of("httpStatus", e.getStatusCode().value(), "body", e.getResponseBodyAsString());
    } catch (ResourceAccessException e) {
      return Map.of("ERC", 3, "ERM", "Cannot access Applejack API.");
    } catch (RestClientException e) {
      // getMostSpecificCause returns the innermost cause, or the exception itself when there is
      // none, so ERM carries the underlying message.
      return Map.of(
          "ERC", 3, "ERM", e.getMostSpecificCause().getMessage());
    }
  }
}
