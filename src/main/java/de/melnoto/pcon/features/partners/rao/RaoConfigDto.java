/*
 * Holds one area's RAO partner settings: an enabled flag, a town filter, a zone-id property, a
 * reseller and the zone mappings, which Jackson reads and writes under "zones".
 */
package de.melnoto.pcon.features.partners.rao;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.features.partners.PartnerConfiguration;

import java.util.List;

public record RaoConfigDto(boolean enabled
		, String townProperty
		, String townValue
		, String zoneIdProperty
		, String reseller
		, @JsonProperty("zones") List<RaoConfigZone> zones
) implements PartnerConfiguration {

	@Override
	@JsonProperty("zones")
	public List<RaoConfigZone> zones() {
		return zones;
	}
}
