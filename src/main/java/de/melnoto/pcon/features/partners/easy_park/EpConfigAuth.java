package de.melnoto.pcon.features.partners.easy_park;

/**
 * Gateway URL and refresh token that EpAuthService posts to obtain JWTs.
 */
public record EpConfigAuth(
        String authGateway,

        /** Token used to request new JWTs. */
        String refreshToken
) {
}
