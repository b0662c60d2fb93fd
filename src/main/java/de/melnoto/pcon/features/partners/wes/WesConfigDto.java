package de.melnoto.pcon.features.partners.wes;

import de.melnoto.pcon.features.partners.PartnerConfiguration;

/**
 * WES configuration object.
 * 
 * @param baseUrl Base URL of WES backend.
 */
public record WesConfigDto(boolean enabled, String baseUrl) implements PartnerConfiguration {
    /**
     * Default constructor providing default values.
     */
    WesConfigDto() {
        // Defaults are disabled with an empty base URL, so a new configuration never points at a
        // WES backend.
        this(false, "");
    }
}
