package de.melnoto.pcon.features.partners.feratel;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Helper to extract data from an authentication response.
 */
record FeratelTokenResponse(
        @JsonProperty("access_token") String accessToken,
        @JsonProperty("expires_in") Integer accessExpiresIn,
        @JsonProperty("refresh_expires_in") Integer refresExpiresIn,
        @JsonProperty("refresh_token") String refreshToken,
        @JsonProperty("token_type") String tokenType,
        @JsonProperty("not-before-policy") String notBeforPolicy) {
}
