/*
 * Holds one area's partner settings: an enabled flag, API base and token, company and seller ids,
 * and a list of zone id pairs.
 */
package de.melnoto.pcon.features.partners.rao2;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.features.partners.PartnerConfigZoneId;
import de.melnoto.pcon.features.partners.PartnerConfiguration;

import java.util.List;

public record Rao2ConfigDto(boolean enabled, String apiBase, String apiToken, String companyId, String sellerId,
		@JsonProperty("zones") List<PartnerConfigZoneId> zones) implements PartnerConfiguration {

	/**
	 * Explicit accessor that implements PartnerConfiguration while keeping zones as the JSON name.
	 */
	@Override
	@JsonProperty("zones")
	public List<PartnerConfigZoneId> zones() {
		return zones;
	}
}
