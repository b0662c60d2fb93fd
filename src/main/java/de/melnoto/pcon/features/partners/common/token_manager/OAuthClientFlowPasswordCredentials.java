/*
 * Token flow that also sends a username and password with the request.
 */
package de.melnoto.pcon.features.partners.common.token_manager;

public non-sealed interface OAuthClientFlowPasswordCredentials extends OAuthClientFlow {
    String username();
    String password();

    @Override
    default String grantType() { return "password"; }
}
