/*
 * Token flow that sends only client id, optional secret and scopes.
 */
package de.melnoto.pcon.features.partners.common.token_manager;

public non-sealed interface OAuthClientFlowClientCredentials extends OAuthClientFlow {

    @Override
    default String grantType() { return "client_credentials"; }
}
