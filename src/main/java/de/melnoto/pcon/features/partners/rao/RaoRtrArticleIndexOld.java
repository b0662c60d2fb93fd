/*
 * Answers real-time request 53 by querying an external articles endpoint for the PDM's zone and
 * reducing each returned company to its id, name and article ids. execute runs doWebCall through
 * the blocking-call guard. doWebCall reads the area's RAO config, returns early when it is
 * disabled, builds the request URL from config, an optional filter and the base URL, then maps the
 * outcome into a result map. Successes and HTTP error statuses come back as httpStatus/body pairs;
 * connection and other client failures come back as ERC 3 with a message.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.integration.BlockingCallGuard;
import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.features.partners.rao.model.ArticleIndexFilter;
import de.melnoto.pcon.features.partners.rao.model.RaoArticle;
import de.melnoto.pcon.features.partners.rao.model.RaoArticleIndexCompanyPdm;
import de.melnoto.pcon.features.partners.rao.model.RaoArticleIndexResponsePdm;
import de.melnoto.pcon.features.partners.rao.model.RaoArticlesMultipleCompaniesResponse;
import de.melnoto.pcon.features.partners.rao.model.RaoCompany;
import de.melnoto.pcon.model.Area;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrArticleIndexOld implements RealTimeRequest {

  private final RestClient restClient;
  private final BlockingCallGuard blokcingCallGuard;
  private final RaoConfigService raoConfigService;
  private final RaoProperties raoProps;

  RaoRtrArticleIndexOld(
      @Qualifier("wc3rdPartyApi") RestClient restClient,
      BlockingCallGuard blokcingCallGuard,
      RaoConfigService raoConfigService,
      RaoProperties raoProps) {
    this.restClient = restClient;
    this.blokcingCallGuard = blokcingCallGuard;
    this.raoConfigService = raoConfigService;
    this.raoProps = raoProps;
  }

  @Override
  public int getId() {
    return 53;
  }

  @Override
  public String getDescription() {
    return "RAO, article index (OLD)";
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    return
        blokcingCallGuard.webCallExecute(
            () -> doWebCall(ctx));

  }

  private Map<String, Object> doWebCall(RealTimeRequestExecutionContext ctx) {

    Area area = ctx.global().getPdm().getZone().getArea();
    RaoConfigDto config = raoConfigService.fetchConfig(area);

    // stop if not enabled
    if (!config.enabled()) {
      // This return sits before the try, so a disabled area gives ERC 1 without reading the filter
      // or making a network call.
      return Map.of("ERC", 1);
    }

    // When a filter is present, its property and value take precedence over the zone key and value
    // from config.
    Optional<ArticleIndexFilter> filter = ctx.getLocalObjectO("filter", ArticleIndexFilter.class);

    try {
      RaoConfigDto raoCfg = raoConfigService.fetchConfig(area);
      Integer zoneId = ctx.findPdmEntity().getZone().getId();
      // Matches the PDM zone id against each config zone's rtbId. A miss throws
      // NoSuchElementException, which none of the catch blocks below handles.
      RaoConfigZone zoneCfg = raoCfg.zones()
          .stream()
          .filter(z -> Objects.equals(z.rtbId(), zoneId))
          .findAny()
          .orElseThrow(() -> new NoSuchElementException("PDM's zone does not exit in RAO configuration."));

      // Key precedence is filter property, then a non-blank zoneIdProperty, then ZONENAME. With no
      // filter and zoneIdProperty "  ", the key is ZONENAME; a filter whose property is null also
      // falls through to config.
      String raoZoneIdKey = filter.map(ArticleIndexFilter::property)
          .or(() -> Optional.ofNullable(raoCfg.zoneIdProperty()).filter(StringUtils::isNotBlank))
          .orElse("ZONENAME");
      // Unlike the key, the value has no blank check, so any non-null filter value is used as is.
      String raoZoneIdValue = filter.map(ArticleIndexFilter::value)
          .orElse(zoneCfg.raoId());

      // build Spring rest client api url
      var uriBuilder = UriComponentsBuilder.fromUriString(raoProps.getUrl())
          .pathSegment("api", "rao", "articles")
          .queryParam("zoneKey", raoZoneIdKey)
          .queryParam("zone", raoZoneIdValue);

      // townProperty is matched case-insensitively: "Name" adds townKey=NAME and "id" adds
      // townKey=ID. Null or any other value adds no town parameters.
      if ("name".equalsIgnoreCase(raoCfg.townProperty())) {
        uriBuilder.queryParam("townKey", "NAME");
        uriBuilder.queryParam("town", raoCfg.townValue());
      }
      if ("id".equalsIgnoreCase(raoCfg.townProperty())) {
        uriBuilder.queryParam("townKey", "ID");
        uriBuilder.queryParam("town", raoCfg.townValue());
      }
      // encode() percent-encodes the query values before the URI is built, so a zone value
      // containing a space is sent as %20.
      URI uri = uriBuilder
          .encode()
          .build().toUri();

      RaoArticlesMultipleCompaniesResponse articleResponse = restClient.get()
          .uri(uri)
          .retrieve()
          .body(RaoArticlesMultipleCompaniesResponse.class);

      LinkedList<RaoArticleIndexCompanyPdm> companiesWitArticleIds = new LinkedList<>();
      // A null body or null companies list still yields httpStatus 200, with an empty company list
      // and null status and error.
      if (articleResponse != null && articleResponse.companies() != null) {
        for (RaoCompany comp : articleResponse.companies()) {
          List<String> articleIds = comp.articles().stream().map(RaoArticle::id).toList();
          companiesWitArticleIds.add(new RaoArticleIndexCompanyPdm(comp.id(), comp.name(), articleIds));
        }
      }

      return Map.of(
          "httpStatus", 200,
          "body", new RaoArticleIndexResponsePdm(
              articleResponse != null ? articleResponse.status() : null,
              articleResponse != null ? articleResponse.error() : null,
              companiesWitArticleIds));

    } catch (RestClientResponseException e) {
      // Passes the remote error status and raw body text through unchanged.
      return Map.of(
          "httpStatus", e.getStatusCode().value(),
          "body", e.getResponseBodyAsString());
    } catch (ResourceAccessException e) {
      // ResourceAccessException must be caught before RestClientException, its superclass, to get
      // this fixed message.
      return Map.of("ERC", 3, "ERM", "Cannot access Applejack API.");
    } catch (RestClientException e) {
      return Map.of("ERC", 3, "ERM", e.getMostSpecificCause().getMessage());
    }
  }

}
