/*
 * Asks a parking partner's API for the previous parking of a licence plate in the zone of the
 * requesting device, and turns the answer into a result map. The area's partner config is loaded
 * first, then the entry for the device's zone supplies the partner area number that goes into the
 * GET URI. EpAuthService provides the auth header, and the injected RestTemplate sends the call.
 * The map's "ERC" code tells the outcomes apart: 0 for a body, 2 for an empty body, 3 for an I/O
 * failure and 4 for a non-2xx status. An unconfigured zone returns only "ERM".
 */
package de.melnoto.pcon.features.partners.easy_park;

import com.google.common.base.Objects;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
class EpPreviousParkingRtr implements RealTimeRequest {
    private static final Logger log = LoggerFactory.getLogger(
            EpPreviousParkingRtr.class);

    private final RestTemplate restTemplate;
    private final EpAuthService epAuthService;
    private final EpConfigService configService;

    public EpPreviousParkingRtr(
            @Qualifier("rt3rdPartyApi") RestTemplate restTemplate,
            EpAuthService epAuthService,
            EpConfigService configService) {

        this.restTemplate = restTemplate;
        this.epAuthService = epAuthService;
        this.configService = configService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.EASY_PARK_PREVIOUS_PARKING;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        // The plate goes into a path segment as given; encoding happens when the URI is built
        // below.
        String lpn = ctx.getLicensePlate();
        Zone zone = ctx.global().getPdm().getZone();

        log.info("LPN {}", lpn);

        // The config is fetched again on every execution. A zone entry matches when its rtbId
        // equals the zone id, and findAny means any one of several matching entries may be used.
        EpConfigDto config = configService.fetchConfigRtr(zone.getArea());
        Optional<EpConfigZone> epZone = config.zones().stream()
                .filter(z -> Objects.equal(z.rtbId(), zone.getId()))
                .findAny();

        // A missing entry and an entry without an area number both skip the remote call. That
        // result has no "ERC" key, only "ERM".
        if (epZone.isEmpty() || epZone.get().areaNo() == null) {
            // The supplier formats the zone only when WARN is enabled.
            log.atWarn()
                    .setMessage(
                            "{} is not configured for Easy park. Request is skipped.")
                    .addArgument(() -> StringUtils.capitalize(LoggerUtils.log(zone)))
                    .log();

            return Map.of("ERM", "Zone is not configured for EasyPark.");
        }

        // Example: with plate AB 12, country DE and area number 17, the path after urlBase is
        // /rest/resources/external-api/parkings/previous/v2/licenseplate/AB%2012/country/DE/areano/17?calculateFreeTime=true.
        // encode() after build() encodes each component separately, which turns the space into
        // %20.
        URI reqUri = UriComponentsBuilder.fromUriString(config.general().urlBase())
                .pathSegment("rest", "resources", "external-api", "parkings",
                        "previous", "v2")
                .pathSegment("licenseplate", lpn)
                .pathSegment("country", config.general().countryCode())
                .pathSegment("areano", epZone.get().areaNo().toString())
                .queryParam("calculateFreeTime", "true")
                .build()
                .encode()
                .toUri();

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        // The token goes in a custom X-Authorization header, not the standard Authorization
        // header. It is fetched per area, so each area can use different credentials.
        headers.set("X-Authorization", epAuthService.provideAuthHeaderContent(
                zone.getArea()));
        // The entity carries only headers; the GET has no body.
        HttpEntity<Object> request = new HttpEntity<>(headers);

        try {
            ResponseEntity<EpPreviousParkingResponseDto> httpResponse =
                    restTemplate.exchange(
                            reqUri, HttpMethod.GET, request,
                            EpPreviousParkingResponseDto.class);

            // Any non-2xx status that reaches this point becomes ERC 4, and the numeric status
            // goes into the message.
            if (!httpResponse.getStatusCode().is2xxSuccessful()) {
                return Map.of(
                        "ERC", 4, "ERM", "HTTP status " + httpResponse.getStatusCode().value());
            }

            // A HashMap is used because Map.of rejects null values, while status() may be null and
            // the optional fields are added only when present.
            HashMap<String, Object> result = new HashMap<>();
            EpPreviousParkingResponseDto epResp = httpResponse.getBody();

            if (epResp != null) {
                result.put("ERC", 0);
                result.put("status", epResp.status());

                if (epResp.userErrorString() != null) {
                    result.put("userErrorString", epResp.userErrorString());
                }

                if (epResp.freeTime() != null) {
                    result.put("freeTime", epResp.freeTime());
                }
            } else {
                // ERC 2 marks a successful status that came with no body.
                result.put("ERC", 2);
            }

            return result;
        } catch (ResourceAccessException e) {
            // Only ResourceAccessException, which wraps I/O failures such as refused connections
            // or timeouts, is caught here. Every other exception propagates.
            log.error("Failed to send request", e);

            // getMostSpecificCause yields the root cause, so the message names the low-level
            // failure rather than the wrapper.
            return Map.of(
                    "ERC", 3, "ERM", e.getMostSpecificCause().getMessage());
        }
    }
}
