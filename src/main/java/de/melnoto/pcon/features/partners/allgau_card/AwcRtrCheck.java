/*
 * Answers the real-time card scan request: it reads the card number and optional mode from the
 * request context, looks up the area's settings and the location mapped to the PDM's zone, calls
 * the partner's scan endpoint with the configured keys, and turns the outcome into a result map.
 * Success yields ERC 0 with the parsed body. A 4xx reply or any other REST failure yields ERC 8
 * with an ERM text.
 */
package de.melnoto.pcon.features.partners.allgau_card;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.zone.Zone;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class AwcRtrCheck implements RealTimeRequest {

    private final static Logger log = LoggerFactory.getLogger(AwcRtrCheck.class);

    private final RestClient restClient;

    private final AwcConfigService configService;

    private final String vendorVersion;

    @Value("${pcon.partner.awc.url:https://rtb.tramino.de/api/pass/scan/}")
    private String scanUrl;

    public AwcRtrCheck(
            AwcConfigService configService,
            @Qualifier("wc3rdPartyApi") RestClient restClient,
            @Autowired(required = false) BuildProperties buildProperties
    ) {
        this.configService = configService;
        this.restClient = restClient;
        // The vendor version is a fixed label plus the build version, or plus "n/a" when build
        // properties are absent or carry no version.
        String pdmControlVersion = "PDM.control ";
        if (buildProperties != null && buildProperties.getVersion() != null) {
            pdmControlVersion += buildProperties.getVersion();
        } else {
            pdmControlVersion += "n/a";
        }
        this.vendorVersion = pdmControlVersion;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.AWC_SCAN;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        final Zone zone = ctx.global().getPdm().getZone();
        final Area area = zone.getArea();
        final String cardId = ctx.getLocalString("KNN");
        final Optional<String> mode = ctx.getLocalStringO("mode");
        log.debug("Card ID {}.", cardId);

        final var config = configService.fetchConfigRtr(area);

        // Any one mapping whose zone id equals the PDM's zone id is used; with none, the
        // location_code parameter is left out.
        final Optional<AwcConfigZone> awcZoneProps = config.zones().stream()
                .filter(z -> Objects.equals(z.rtbId(), zone.getId()))
                .findAny();

        // encode() percent-encodes the card id, mode and location in the query, so characters like
        // spaces or '&' in them cannot break the URL.
        URI uri = UriComponentsBuilder.fromUriString(scanUrl)
                .queryParam("pass", cardId)
                .queryParamIfPresent("mode", mode)
                .queryParamIfPresent("location_code", awcZoneProps.map(AwcConfigZone::awcLocationId))
                .build()
                .encode()
                .toUri();

        try {
            Object traminoRespone = restClient.get()
                    .uri(uri)
                    .header("X-API-Key", config.apiKey())
                    .header("X-Vendor-Key", config.vendorKey())
                    .header("X-Vendor-Version", vendorVersion)
                    .retrieve()
                    .body(Object.class);
            // The body is read as a generic Object, so the JSON is passed on as parsed maps and
            // lists.
            return Map.of(
                    "ERC", 0,
                    "response", traminoRespone
                    );
        } catch (HttpClientErrorException e) {
            log.debug("Allgäu Walser Card rejected the card. Status code {}, body {}",
                    e.getStatusCode(), e.getResponseBodyAsString());

            // A 4xx reply gives an ERM like "404 - Not Found". This catch must come before the
            // RestClientException one, which covers its subclass.
            return Map.of(
                    "ERC", 8,
                    "ERM", e.getStatusCode().value() + " - " + e.getStatusText()
            );
        } catch (RestClientException e) {
            log.debug("Allgäu Walser Card API error: {}", e.getMessage());
            // Other failures, such as 5xx replies or I/O errors, get a generic message.
            return Map.of(
                    "ERC", 8,
                    "ERM", "API error."
            );
        }
    }
}
