package de.melnoto.pcon.features.partners.easy_park;

import de.melnoto.pcon.features.partners.ForeignRegisterZoneConfig;

/** All data for sending the parking to easypark. */
public record EpConfigZone(
        Integer rtbId,

        /** Zone or area no in the easypark system. */
        Integer areaNo
) implements ForeignRegisterZoneConfig {
}
