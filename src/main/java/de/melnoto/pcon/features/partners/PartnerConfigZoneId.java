package de.melnoto.pcon.features.partners;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Represents partner level zone configuration with a 'zone' identifier, the
 * RTB id of the zone, and a 'partner ZID', which is that partners zone
 * identifier.
 *
 * @param rtbId the RTB id of the zone
 * @param parId a partner ZID
 */
@NullMarked
public record PartnerConfigZoneId(
        Integer rtbId,
        @Nullable String parId) implements ForeignRegisterZoneConfig {

}
