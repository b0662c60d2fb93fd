package de.melnoto.pcon.features.partners.ftt;

import de.melnoto.pcon.features.partners.ForeignRegisterZoneConfig;

/**
 * FTT configuration for one zone.
 *
 * <p>Each zone (within one area) in Parking Control has one assigned FTT zone.
 *
 * @param rtbId Parking Control zone ID.
 * @param fttId FTT zone ID.
 */
public record FttConfigZone(Integer rtbId, String fttId) implements ForeignRegisterZoneConfig {}
