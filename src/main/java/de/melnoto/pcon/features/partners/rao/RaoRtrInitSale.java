/*
 * Starts a sale with the RAO service and converts the answer to the PDM's local time. execute
 * takes a RaoInitSaleRequest from the context's "body" and rebuilds it with the reseller from the
 * area's RAO configuration and the time from the global context. It posts the request to
 * {url}/api/rao/sale/init and reads a typed RaoInitSaleResponse. PdmInitSaleResponse.fromRao turns
 * that into the returned body using the PDM area's time zone. Failures follow the same httpStatus
 * or ERC mapping as the other RAO requests.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.partners.rao.model.PdmInitSaleResponse;
import de.melnoto.pcon.features.partners.rao.model.RaoInitSaleRequest;
import de.melnoto.pcon.features.partners.rao.model.RaoInitSaleResponse;

import java.time.ZoneId;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrInitSale implements RealTimeRequest {

  private final RestClient restClient;
  private final RaoConfigService raoConfigService;
  private final RaoProperties raoProps;

  RaoRtrInitSale(
      @Qualifier("wc3rdPartyApi") RestClient restClient,
      RaoConfigService raoConfigService,
      RaoProperties raoProps) {
    this.restClient = restClient;
    this.raoConfigService = raoConfigService;
    this.raoProps = raoProps;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.RAO_INIT_SALE;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    final var area = ctx.global().getPdm().getZone().getArea();
    final var config = raoConfigService.fetchConfigRtr(area);

    final var pdm = ctx.findPdmEntity();
    // ZoneId.of throws a DateTimeException for an unknown or malformed zone name. This line sits
    // outside the try, so that exception reaches the caller.
    final var pdmTimeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());

    var initSaleRequest = ctx.getLocalObject("body", RaoInitSaleRequest.class);

    // The request is rebuilt rather than modified. The third argument is replaced by
    // config.reseller() and the eighth by ctx.global().getDatTim(), and every other argument is
    // copied from the caller's body.
    initSaleRequest =
        new RaoInitSaleRequest(
            initSaleRequest.companyId(),
            initSaleRequest.articleId(),
            config.reseller(),
            initSaleRequest.quantity(),
            initSaleRequest.lpn(),
            initSaleRequest.transactionId(),
            initSaleRequest.penaltyNumber(),
            ctx.global().getDatTim(),
            initSaleRequest.begin());

    try {
      final var uri =
          UriComponentsBuilder.fromUriString(raoProps.getUrl())
              .pathSegment("api", "rao", "sale", "init")
              .build()
              .toUri();

      // Unlike the untyped requests, the reply is bound to RaoInitSaleResponse so that fromRao can
      // convert it.
      final var initSateResponse =
          restClient.post().uri(uri).body(initSaleRequest).retrieve().body(RaoInitSaleResponse.class);

      return Map.of("httpStatus", 200, "body", PdmInitSaleResponse.fromRao(initSateResponse, pdmTimeZone));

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
