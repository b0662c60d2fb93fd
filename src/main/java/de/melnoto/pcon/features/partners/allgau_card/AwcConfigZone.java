package de.melnoto.pcon.features.partners.allgau_card;

import de.melnoto.pcon.features.partners.ForeignRegisterZoneConfig;

/**
 * Allgäu Walser Card location can be selected separately for each zone of the area.
 * @param rtbId RTB zone ID.
 * @param awcLocationId AWC location ID.
 */
record AwcConfigZone(Integer rtbId, String awcLocationId) implements ForeignRegisterZoneConfig {
}
