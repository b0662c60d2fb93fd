/*
 * Looks up the companies the RAO service lists for the PDM's zone and, when configured, its town.
 * execute loads the area's RAO configuration and maps the PDM's zone id to a RAO zone id through
 * the configured zone list. It then sends a GET to {url}/api/rao/articles/companies with
 * zoneKey/zone and optional townKey/town query parameters. The reply comes back as httpStatus 200
 * plus body, while HTTP errors and client failures are mapped as in the other RAO requests.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrCompanyIndex implements RealTimeRequest {

  private final RestClient restClient;
  private final RaoConfigService raoConfigService;
  private final RaoProperties raoProps;

  RaoRtrCompanyIndex(
      @Qualifier("wc3rdPartyApi") RestClient restClient,
      RaoConfigService raoConfigService,
      RaoProperties raoProps) {
    this.restClient = restClient;
    this.raoConfigService = raoConfigService;
    this.raoProps = raoProps;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.RAO_COMPANY_LIST;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    final var area = ctx.global().getPdm().getZone().getArea();
    final var config = raoConfigService.fetchConfigRtr(area);

    try {
      final var raoCfg = raoConfigService.fetchConfigRtr(area);
      final var zoneId = ctx.findPdmEntity().getZone().getId();

      // The zone must be listed in the configuration, or a NoSuchElementException is thrown. It is
      // not a RestClientException, so none of the catches below handle it and it leaves execute.
      final var zoneCfg = raoCfg.zones().stream()
          .filter(z -> Objects.equals(z.rtbId(), zoneId))
          .findAny()
          .orElseThrow(() -> new NoSuchElementException("PDM's zone does not exit in RAO configuration."));

      // The key is the configured zone property name and the value is the RAO-side id of the
      // matching zone.
      final var zoneFilter = Pair.of(raoCfg.zoneIdProperty(), zoneCfg.raoId());
      // Town parameters are added only when both the town property and the town value are
      // non-blank; a value of " " leaves them out.
      final var townFilter = RaoUtils.createCompletePair(config.townProperty(), config.townValue());

      final var uriBuilder = UriComponentsBuilder.fromUriString(raoProps.getUrl())
          .pathSegment("api", "rao", "articles", "companies")
          .queryParam("zoneKey", zoneFilter.getKey().toUpperCase())
          .queryParam("zone", zoneFilter.getValue());
      townFilter.ifPresent(f -> {
        uriBuilder.queryParam("townKey", f.getKey().toUpperCase());
        uriBuilder.queryParam("town", f.getValue());
      });
      // encode() percent-encodes the query values, so a town value containing a space is sent as
      // %20.
      final var uri = uriBuilder.encode().build().toUri();

      final var companies =
          restClient.get().uri(uri).retrieve().body(Object.class);

      // Map.of rejects nulls, so an empty response body is sent as "".
      return Map.of("httpStatus", 200, "body", companies != null ? companies : "");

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
