package de.melnoto.pcon.api.enforcement.aims.service;

import java.time.Duration;
import java.util.Collection;
import java.util.Set;

/**
 * Read side for license plate enforcement. The grace period reaches back from now, so a zero
 * duration keeps only permits that have not yet expired.
 */
public interface EnforcementDao {

    /**
     * Reads valid permits for a list of zones and optional vehicle license plates.
     * If the set of license plates is empty all valid permits (in the zones) will be returned.
     * For each license plate only the entries with the newest expiration timestamp are returned.
     *
     * @param zoneIds
     *      to search for permits
     * @param licensePlates
     *      a collection of license plates to search for
     * @param gracePeriod
     *      to check for permits that expired only recently
     * @return a set of permits
     */
    Set<EnfPermit> validPermits(final Collection<Integer> zoneIds, final Collection<String> licensePlates, Duration gracePeriod);
}
