package de.melnoto.pcon.features.partners;

/**
 * Common interface for partner configurations.
 */
public interface PartnerConfiguration {

    /**
     * @return true if this configuration is enabled, false otherwise
     */
    boolean enabled();
}
