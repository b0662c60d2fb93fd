/*
 * Real-time request 53 looks up the configured RAO zone for the current PDM, calls the remote
 * articles endpoint through the blocking-call guard, and reduces the reply to article ids per
 * company. Outcomes are maps: httpStatus with body on success or on an HTTP error reply, ERC 1
 * when disabled, and ERC 3 with ERM on other client failures.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.core.integration.BlockingCallGuard;
import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.features.partners.rao.model.ArticleIndexFilter;
import de.melnoto.pcon.features.partners.rao.model.RaoArticle;
import de.melnoto.pcon.features.partners.rao.model.RaoArticleIndexCompanyPdm;
import de.melnoto.pcon.features.partners.rao.model.RaoArticleIndexResponsePdm;
import de.melnoto.pcon.features.partners.rao.model.RaoArticlesResponse;
import de.melnoto.pcon.features.partners.rao.model.RaoCompany;
import de.melnoto.pcon.model.Area;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class RaoRtrArticleIndex implements RealTimeRequest {

  @Autowired
  @Qualifier("wc3rdPartyApi")
  private RestClient restClient;

  @Autowired
  private BlockingCallGuard blokcingCallGuard;

  @Autowired
  private RaoConfigService raoConfigService;

  @Autowired
  private RaoProperties raoProps;

  @Override
  public int getId() {
    return 53;
  }

  @Override
  public String getDescription() {
    return "RAO, article index";
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    return blokcingCallGuard.webCallExecute(() -> doWebCall(ctx));
  }

  private Map<String, Object> doWebCall(RealTimeRequestExecutionContext ctx) {
    var area = ctx.global().getPdm().getZone().getArea();
    var config = raoConfigService.fetchConfig(area);
    // A disabled config stops here, before any filter is read or any request is sent.
    if (!config.enabled()) {
      return Map.of("ERC", 1);
    }

    var filter = ctx.getLocalObjectO("filter", ArticleIndexFilter.class);

    try {
      var raoCfg = raoConfigService.fetchConfig(area);

      var zoneId = ctx.findPdmEntity().getZone().getId();
      // The PDM zone must match a configured zone by rtbId; otherwise NoSuchElementException
      // leaves doWebCall, as no catch below handles it.
      var zoneCfg = raoCfg.zones().stream()
        .filter(z -> Objects.equals(z.rtbId(), zoneId))
        .findAny()
        .orElseThrow(
          () -> new NoSuchElementException("PDM's zone does not exit in RAO configuration."));

      // Key precedence: filter property, then a non-blank configured zoneIdProperty, then
      // ZONENAME; e.g. no filter and a blank config value gives zoneKey=ZONENAME.
      var raoZoneIdKey = filter
        .map(ArticleIndexFilter::property)
        .or(() -> Optional.ofNullable(raoCfg.zoneIdProperty())
          .filter(StringUtils::isNotBlank))
        .orElse("ZONENAME");
      // Value precedence: filter value, else the zone's raoId; key and value are therefore
      // overridden by the same filter.
      var raoZoneIdValue = filter
        .map(ArticleIndexFilter::value)
        .orElse(zoneCfg.raoId());

      var uriVars = new HashMap<String, Object>();
      uriVars.put("zoneKey", raoZoneIdKey);
      uriVars.put("zone", raoZoneIdValue);
      uriVars.put("town", raoCfg.townValue());
      var uriBuilder = UriComponentsBuilder.fromUriString(raoProps.getUrl())
        .pathSegment("api", "rao", "articles")
        .queryParam("zoneKey", "{zoneKey}")
        .queryParam("zone", "{zone}");
      // Town parameters are added only for townProperty name or id, case-insensitively; any other
      // value, null included, omits them.
      if ("name".equalsIgnoreCase(raoCfg.townProperty())) {
        uriBuilder.queryParam("townKey", "NAME");
        uriBuilder.queryParam("town", "{town}");
      }
      if ("id".equalsIgnoreCase(raoCfg.townProperty())) {
        uriBuilder.queryParam("townKey", "ID");
        uriBuilder.queryParam("town", "{town}");
      }
      // Placeholders are expanded after encode(), so the variable values are fully encoded and
      // characters like & or = cannot split the query.
      var uri = uriBuilder
        .encode()
        .buildAndExpand(uriVars)
        .toUri();

      var articleResponse = restClient.get()
        .uri(uri)
        .retrieve()
        .body(RaoArticlesResponse.class);

      // Each company is reduced to its id, name and its articles' ids in reply order;
      // comp.articles() must not be null here.
      var companiesWitArticleIds = new LinkedList<RaoArticleIndexCompanyPdm>();
      if (articleResponse != null && articleResponse.companies() != null) {
        for (var comp : articleResponse.companies()) {
          var articleIds = comp.articles()
            .stream()
            .map(RaoArticle::id)
            .toList();
          companiesWitArticleIds.add(
            new RaoArticleIndexCompanyPdm(comp.id(), comp.name(), articleIds));
        }
      }

      // A null body still yields httpStatus 200, with null status and error and an empty company
      // list.
      var pdmResponse = new RaoArticleIndexResponsePdm(
        articleResponse != null ? articleResponse.status() : null,
        articleResponse != null ? articleResponse.error() : null, companiesWitArticleIds);
      return Map.of("httpStatus", 200, "body", pdmResponse);
    } catch (RestClientResponseException e) {
      return Map.of("httpStatus", e.getStatusCode().value(),
        "body", e.getResponseBodyAsString());
    } catch (ResourceAccessException e) {
      return Map.of("ERC", 3, "ERM", "Cannot access Applejack API.");
    } catch (RestClientException e) {
      return Map.of("ERC", 3, "ERM", e.getMostSpecificCause().getMessage());
    }
  }

}
