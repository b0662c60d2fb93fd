/*
 * Holds the access token, refresh token and token type from one token response.
 */
package de.melnoto.pcon.features.partners.common.token_manager;

record OAuth2Tokens(
        TokenInfo access,
        TokenInfo refresh,
        String tokenType
) {

    public static final OAuth2Tokens INVALID = new OAuth2Tokens(TokenInfo.INVALID, TokenInfo.INVALID, "");
}
