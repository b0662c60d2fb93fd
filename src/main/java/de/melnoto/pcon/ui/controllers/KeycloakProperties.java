package de.melnoto.pcon.ui.controllers;

import jakarta.validation.constraints.NotBlank;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * Enables keycloak interaction.
 */
@ConfigurationProperties("pcon.keycloak")
@Validated
public class KeycloakProperties {

    @NotBlank
    private final String url;
    @NotBlank
    private final String realm;
    @NotBlank
    private final String clientMainId;
    @NotBlank
    private final String clientPrivateId;
    @NotBlank
    private final String clientPrivateSecret;

    /**
     * @param url root address of the keycloak server (without trailing slash)
     * @param realm common realm name for different clients
     * @param clientMainId id for the keycloak client of the common realm
     * @param clientPrivateId keycloak client id used for specific user actions
     * @param clientPrivateSecret keycloak client secret used for specific user actions
     */
    KeycloakProperties(String url, String realm, String clientMainId, String clientPrivateId,
            String clientPrivateSecret) {
        // The values are fixed after binding; there are no setters.
        this.url = url;
        this.realm = realm;
        this.clientMainId = clientMainId;
        this.clientPrivateId = clientPrivateId;
        this.clientPrivateSecret = clientPrivateSecret;
    }

    public String getUrl() {
        return url;
    }

    public String getRealm() {
        return realm;
    }

    public String getClientMainId() {
        return clientMainId;
    }

    public String getClientPrivateId() {
        return clientPrivateId;
    }

    public String getClientPrivateSecret() {
        return clientPrivateSecret;
    }

}
