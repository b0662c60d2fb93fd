package de.melnoto.pcon.features.partners.common.token_manager;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

/**
 * Service for obtaining and managing OAuth2 authentication tokens.
 * <p>
 * This service performs token requests using the password or client credentials grant
 * and caches the obtained tokens per token id. A new token pair is requested when the
 * cached access token is missing or expired.
 * </p>
 *
 */
@Service
public class Oauth2TokenManager {
    private static final Logger log = LoggerFactory.getLogger(Oauth2TokenManager.class);
    private static final Duration TOKEN_SAFE_MARGIN = Duration.ofMinutes(1);

    private final RestClient restClient;
    private final Cache<String, OAuth2Tokens> tokenCache = Caffeine.newBuilder()
            .expireAfterAccess(Duration.ofMinutes(30))
            .maximumSize(1000)
            .build();

    /**
     * Creates a new OAuth2 token manager with the specified REST client.
     *
     * @param restClient the REST client to use for token requests
     */
    public Oauth2TokenManager(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Retrieves an OAuth access token, obtaining a new one as necessary.
     *
     * @param tokenId a unique identifier to cache the token, e.g. the partner pcon ID
     * @param clientRegistrationSupplier a registration for the connection to the OAuth2 server
     * @return the access token string
     */
    public String getAuthToken(String tokenId, Supplier<OAuthClientFlow> clientRegistrationSupplier) {
        // return a valid token pair, guaranteed by compute
        OAuth2Tokens validTokens = tokenCache.asMap().compute(tokenId, (key, currentTokens) -> {
            if (currentTokens != null && isTokenValid(currentTokens.access())) {
                return currentTokens;
            }

            log.debug("Token '{}' is missing or expired. Requesting new token pair.", key);
            OAuthClientFlow clientRegistration = clientRegistrationSupplier.get();
            return requestTokenPair(clientRegistration);
        });

        return validTokens.access().value();
    }

    private boolean isTokenValid(TokenInfo accessToken) {
        return accessToken != null
                && accessToken.expiration() != null
                && accessToken.expiration().isAfter(OffsetDateTime.now());
    }

    private OAuth2Tokens requestTokenPair(OAuthClientFlow config) {
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("client_id", config.clientId());
        if (config.clientSecret() != null) {
            formData.add("client_secret", config.clientSecret());
        }
        formData.add("grant_type", config.grantType());

        String scopes = config.scopes().stream().collect(Collectors.joining(" "));
        if (!scopes.isBlank()) {
            formData.add("scope", scopes);
        }

        switch (config) {
            case OAuthClientFlowPasswordCredentials p -> {
                // Resource owner password credentials
                formData.add("username", p.username());
                formData.add("password", p.password());
            }
            case OAuthClientFlowClientCredentials ignored -> { /* no additional fields needed */ }
        }

        OAuth2TokenResponse token = restClient.post()
                .uri(config.tokenUri())
                .header("Content-Type", MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                .body(formData)
                .retrieve()
                .body(OAuth2TokenResponse.class);

        token = Objects.requireNonNull(token, "OAuth2 server on '%s' returned null response.".formatted(config.tokenUri().toString()));

        Duration refreshValidity = Duration.ofSeconds(token.refreshExpiresIn());
        Duration accessValidity = Duration.ofSeconds(token.accessExpiresIn());
        OffsetDateTime refreshSafeExpiration = OffsetDateTime.now().plus(refreshValidity).minus(TOKEN_SAFE_MARGIN);
        OffsetDateTime accessSafeExpiration = OffsetDateTime.now().plus(accessValidity).minus(TOKEN_SAFE_MARGIN);

        log.atDebug()
                .setMessage("Obtained new tokens tokens. "
                            + "Access: validity {} minutes, safe expiration at {}. "
                            + "Refresh: validity {} minutes, safe expiration at {}.")
                .addArgument(accessValidity)
                .addArgument(() -> accessSafeExpiration.toZonedDateTime().toLocalDateTime())
                .addArgument(refreshValidity)
                .addArgument(() -> refreshSafeExpiration.toZonedDateTime().toLocalDateTime())
                .log();

        return new OAuth2Tokens(
                new TokenInfo(token.accessToken(), accessSafeExpiration),
                new TokenInfo(token.refreshToken(), refreshSafeExpiration),
                token.tokenType()
        );
    }
}
