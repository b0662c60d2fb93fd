/*
 * Supplies the password-credentials grant parameters for the token manager from the config
 * snapshot given at construction. tokenUri reads the shared static AUTH_URI each time it is
 * called, so a startup override takes effect.
 */
package de.melnoto.pcon.features.partners.feratel;

import de.melnoto.pcon.features.partners.common.token_manager.OAuthClientFlowPasswordCredentials;

import java.net.URI;

import org.jspecify.annotations.Nullable;

class FeratelOAuth2ClientFlow implements OAuthClientFlowPasswordCredentials {
    private final FeratelConfigDto configDto;

    public FeratelOAuth2ClientFlow(FeratelConfigDto configDto) {
        this.configDto = configDto;
    }

    @Override
    public URI tokenUri() {
        return FeratelConfigDto.AUTH_URI;
    }

    @Override
    public String clientId() {
        return configDto.auth().clientId();
    }

    @Override
    public @Nullable String clientSecret() {
        return configDto.auth().clientSecret();
    }

    @Override
    public String username() {
        return configDto.auth().username();
    }

    @Override
    public String password() {
        return configDto.auth().password();
    }
}
