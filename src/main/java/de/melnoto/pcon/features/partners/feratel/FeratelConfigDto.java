/*
 * Per-area partner configuration holding login credentials, tenant, checkpoint and the service ids
 * of the two bonus tiers. The version is raised on every save through the controller and forms
 * part of the token cache key. API_BASE and AUTH_URI are static and non-final, so a single value
 * is shared by every area; the config service's setters may replace them at startup.
 */
package de.melnoto.pcon.features.partners.feratel;

import de.melnoto.pcon.features.partners.PartnerConfiguration;

import java.net.URI;

public record FeratelConfigDto(
        boolean enabled,
        Integer version,
        Auth auth,
        String tenantId,
        String checkPointId,
        String cardBonus100Id,
        String cardBonus50Id
) implements PartnerConfiguration {
    public static URI API_BASE = URI.create(
            "https://card-check-api.feratel.com");
    public static URI AUTH_URI = URI.create(
            "https://idp.feratel.com/auth/realms/card-api/protocol/openid-connect"
                    +
                    "/token");

    /**
     * Default for areas without stored config: disabled, version 0, and empty strings everywhere,
     * so both bonus tiers count as blank.
     */
    public FeratelConfigDto() {
        this(false, 0, Auth.defaultValues(), "", "", "", "");
    }

    public record Auth(String clientId, String clientSecret,
                       String username, String password) {
        public static Auth defaultValues() {
            return new Auth("", "", "", "");
        }
    }
}
