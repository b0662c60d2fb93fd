/*
 * Writes a ZoneId as its id string, the same form JsonStringToZoneIdConverter reads back.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import java.time.ZoneId;

import tools.jackson.databind.util.StdConverter;

class JsonZoneIdToStringConverter extends StdConverter<ZoneId, String> {
    @Override
    public String convert(ZoneId value) {
        return value.getId();
    }
}
