/*
 * Reads a JSON zone id such as "Europe/Berlin" into a ZoneId; an unknown or malformed id makes
 * ZoneId.of throw.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import java.time.ZoneId;

import tools.jackson.databind.util.StdConverter;

class JsonStringToZoneIdConverter extends StdConverter<String, ZoneId> {
    @Override
    public ZoneId convert(String value) {
        return ZoneId.of(value);
    }
}
