/*
 * Holds one area's Smart Parking connection settings and the mapping from local zones to partner
 * zone IDs.
 */
package de.melnoto.pcon.features.partners.smart_parking;

import de.melnoto.pcon.features.partners.PartnerConfigZoneId;
import de.melnoto.pcon.features.partners.PartnerConfiguration;

import java.util.List;

/**
 * Configuration of the connection to Smart Parking.
 */
public record SmpConfigDto(
		boolean enabled,
		String baseUrl,
		String userName,
		String password,
		List<PartnerConfigZoneId> zones) implements PartnerConfiguration {

	/**
	 * Builds a zone entry with an empty partner ID for a local zone; the controller passes it to
	 * PartnerUtils.adjustZones as the factory for entries.
	 */
	static PartnerConfigZoneId notConfiguredZone(int rtbId) {
		return new PartnerConfigZoneId(rtbId, "");
	}
}
