package de.melnoto.pcon.features.partners.easy_park;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.net.URI;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/** Requests and caches JWT tokens for EasyPark using {@link RestTemplate}. */
@Service
class EpAuthService {

    private static final Logger log = LoggerFactory.getLogger(EpAuthService.class);

    /** EasyPark-specific header name. */
    public static final String AUTH_HEADER_NAME = "X-Authorization";

    /** Cache valid JWTs per area. */
    private Map<Integer, EpConfigJwt> jwts = new HashMap<>();

    @Autowired
    private EpConfigService cfgService;

    @Autowired
    @Qualifier("rt3rdPartyApi")
    private RestTemplate restTemplate;

    /**
     * Provice us an valid id_token. Checks whenever there is a saved jwtInfo and also whenever
     * is this one was still valid. In case of expired, new one is requested.
     * Need to be synchronized, because of concurrent access (when current is expired,
     * a new one will be requested).
     */
    public synchronized @NonNull String proviceIdToken(final @NonNull Area area) {
        // The cache is keyed by area id, so each area keeps its own token. The method is
        // synchronized and the HTTP fetch runs inside it, so callers for every area wait while one
        // token is fetched.
        EpConfigJwt jwtInfo = this.jwts.computeIfAbsent(area.getId(), integer -> fetchJwt(area));

        // Try to re-new, it expired.
        if (jwtInfo.validUntill().isBefore(OffsetDateTime.now())) {
            jwtInfo = fetchJwt(area);
            // Storing the new entry stops later calls from fetching again until its shortened
            // expiry passes.
            this.jwts.put(area.getId(), jwtInfo);
        }

        return jwtInfo.idToken();
    }

    public @NonNull String provideAuthHeaderContent(final @NonNull Area area) {
        return makeAuthHeaderContent(proviceIdToken(area));
    }

    /**
     * Adds the Bearer scheme to the token. The result goes into the X-Authorization header, not
     * the standard Authorization header.
     */
    public static @NonNull String makeAuthHeaderContent(@NonNull final String jwt) {
        return "Bearer  " + jwt;
    }

    /** Always requests an valid jwt token via id.  */
    private @NonNull EpConfigJwt fetchJwt(final @NonNull Area area) {
        if (log.isDebugEnabled()) {
            log.debug("Requesting JWT for EasyPark in {}", LoggerUtils.log(area));
        }

        // Config is read again on every fetch, so a changed gateway or refresh token takes effect
        // at the next renewal.
        final EpConfigDto cfg = this.cfgService.fetchConfigController(area);
        // URI.create throws IllegalArgumentException for a malformed gateway string, and that
        // reaches the caller.
        final URI authGateway = URI.create(cfg.auth().authGateway());

        return requestJwt(cfg.auth().refreshToken(), authGateway);
    }

    /** Request JWT from EasyPark's gateway using the refresh token. */
    private @NonNull EpConfigJwt requestJwt(
            final @NonNull String refreshToken,
            final @NonNull URI authGateway
    ) {
        final RequestEntity<Map<String, String>> reqEntity
                = RequestEntity.post(authGateway)
                .accept(MediaType.APPLICATION_JSON)
                .body(Map.of("refreshToken", refreshToken));

        // A null response or body ends in the NullPointerException below. A returned expiry of
        // 12:00 is stored as 11:50.
        final ResponseEntity<EpConfigJwt> jwtInfoResponse = this.restTemplate.exchange(reqEntity, EpConfigJwt.class);

        // empty by null bodies or get jwt.
        return Optional.ofNullable(jwtInfoResponse)
                .flatMap(resp -> Optional.ofNullable(resp.getBody()))
                .map(jwtInfo -> new EpConfigJwt(jwtInfo.idToken(), jwtInfo.validUntill().minusMinutes(10)))
                .orElseThrow(() -> new NullPointerException("Easy park returned null JWT."));
    }
}
