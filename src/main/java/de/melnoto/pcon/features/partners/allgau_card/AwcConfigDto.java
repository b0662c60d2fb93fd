/*
 * Holds one area's card-partner settings: an on/off switch, the API and vendor keys sent with each
 * scan, and the zone-to-location mappings, stored through the shared partner configuration
 * storage.
 */
package de.melnoto.pcon.features.partners.allgau_card;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.features.partners.PartnerConfiguration;

import java.util.List;

/**
 * Configuration for Allgäu Walser Card.
 */
public record AwcConfigDto(boolean enabled, String apiKey, String vendorKey, @JsonProperty("zones") List<AwcConfigZone> zones) implements PartnerConfiguration {

    /**
     * Defaults: disabled, empty keys and no zones.
     */
    public AwcConfigDto() {
        this(false, "", "", List.of());
    }

    /**
     * Zones.
     */
    @Override
    @JsonProperty("zones")
    public List<AwcConfigZone> zones() {
        return zones;
    }
}
