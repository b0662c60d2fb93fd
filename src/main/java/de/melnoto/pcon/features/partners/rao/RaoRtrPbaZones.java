/*
 * Lists the pay-by-amount parking zones the RAO service offers for the PDM's zone and town.
 * execute maps the PDM zone id to a RAO zone id through the area's configuration. It then sends a
 * GET to {url}/api/rao/pay-by-amount/zones with optional zone and town query parameters and reads
 * the reply as RaoPbaParkingZonesResponseRaoDao. RaoPbaParkingZonesResponsePdmDao.fromRao converts
 * that reply. Failures get the same httpStatus or ERC mapping as the other RAO requests.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrPbaZones implements RealTimeRequest {

  private final RestClient restClient;
  private final RaoConfigService raoConfigService;
  private final RaoProperties raoProps;

  RaoRtrPbaZones(
      @Qualifier("wc3rdPartyApi") RestClient restClient,
      RaoConfigService raoConfigService,
      RaoProperties raoProps) {
    this.restClient = restClient;
    this.raoConfigService = raoConfigService;
    this.raoProps = raoProps;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.RAO_PBA_ZONES;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    final var area = ctx.global().getPdm().getZone().getArea();
    final var raoCfg = raoConfigService.fetchConfigRtr(area);
    // This lookup and the configuration fetch run outside the try, so their exceptions reach the
    // caller rather than becoming ERC results.
    final var zoneId = ctx.findPdmEntity().getZone().getId();

    // An unmatched zone gives an empty Optional, and the zone parameters are simply left out. The
    // company lookup throws in that case instead.
    final var zoneFilter =
        raoCfg.zones().stream()
            .filter(z -> Objects.equals(z.rtbId(), zoneId))
            .findAny()
            .map(z -> Pair.of(raoCfg.zoneIdProperty(), z.raoId()));

    final var townFilter =
        RaoUtils.createCompletePair(raoCfg.townProperty(), raoCfg.townValue());

    try {
      final var uriBuilder =
          UriComponentsBuilder.fromUriString(raoProps.getUrl())
              .pathSegment("api", "rao", "pay-by-amount", "zones");
      zoneFilter.ifPresent(
          f -> {
            // Keys are upper-cased with the default locale, so a property named zoneId is sent as
            // zoneKey=ZONEID.
            uriBuilder.queryParam("zoneKey", f.getKey().toUpperCase());
            uriBuilder.queryParam("zone", f.getValue());
          });
      townFilter.ifPresent(
          f -> {
            uriBuilder.queryParam("townKey", f.getKey().toUpperCase());
            uriBuilder.queryParam("town", f.getValue());
          });
      final var uri = uriBuilder.encode().build().toUri();

      // Any reply that retrieve() does not raise as an error is reported as 200 below; only the
      // entity's body is used.
      final var articleResponseEntity =
          restClient.get().uri(uri).retrieve().toEntity(RaoPbaParkingZonesResponseRaoDao.class);

      final var articleResponsePdm = RaoPbaParkingZonesResponsePdmDao.fromRao(articleResponseEntity.getBody());

      return Map.of("httpStatus", HttpStatus.OK.value(), "body", articleResponsePdm);

    } catch (RestClientResponseException e) {
      return Map.of("httpStatus", e.getStatusCode().value(), "body", e.getResponseBodyAsString());
    } catch (ResourceAccessException e) {
      return Map.of("ERC", 3, "ERM", "Cannot access Applejack API.");
    } catch (RestClientException e) {
      return Map.of("ERC", 3, "ERM", e.getMostSpecificCause().getMessage());
    }
  }
}
