package de.melnoto.pcon.features.partners.common.token_manager;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Token endpoint answer of an OAuth2 server.
 */
record OAuth2TokenResponse(
        @JsonProperty("access_token") String accessToken,
        @JsonProperty("expires_in") long accessExpiresIn,
        @JsonProperty("refresh_expires_in") long refreshExpiresIn,
        @JsonProperty("refresh_token") String refreshToken,
        @JsonProperty("token_type") String tokenType) {
}
