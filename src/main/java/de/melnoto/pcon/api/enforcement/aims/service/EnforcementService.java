package de.melnoto.pcon.api.enforcement.aims.service;

import com.google.common.collect.Sets;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.zone.EnforcementMode;
import de.melnoto.pcon.config.security.auth.SecurityService;

import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EnforcementService {
	private static final Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions." + EnforcementService.class.getSimpleName());

	@Autowired
	@Qualifier("defaultEnforcementDao")
	private EnforcementDao dao;

	@Autowired
	private SecurityService securityService;

	public EnforcementService() {
	}

	public EnforcementService(EnforcementDao dao) {
		this.dao = dao;
	}

	/**
	 * Only areas of the current user are searched. An unknown or inaccessible area gives an empty
	 * set, not an error.
	 */
	public Set<EnfZone> listZones(int areaId) {
		return securityService.findAreas().stream()
				.filter(a -> a.getId().equals(areaId))
				.findAny()
				.map(Area::getZones)
				// filter LPN zones or all zones or no zones?
				.orElse(List.of())
				.stream()
				.filter(z -> EnforcementMode.LPN.equals(z.getEnforcementMode()))
				.map(EnfZone::new)
				.collect(Collectors.toSet());
	}

	/**
	 * This surrogate key is exposed to the API users.
	 * Returns the requested zone ids found among the LPN zones of the area; missing ones are logged.
	 */
	public List<Integer> verifyZoneIdsLoosly(Integer areaId, Collection<Integer> zoneIds) {
		// The result follows the order of listZones, not the request. Requested ids that are not
		// LPN zones of the area are dropped.
		List<Integer> loadedZoneIds = listZones(areaId).stream()
				.map(EnfZone::getId)
				.filter(zoneIds::contains)
				.toList();

		// check if all zones are available
		Set<Integer> missingZones = Sets.difference(new HashSet<>(zoneIds), new HashSet<>(loadedZoneIds));
		String missingZoneIds = missingZones.stream().map(Objects::toString).collect(Collectors.joining(","));

		// Missing zones are only logged. The caller gets the ids that were found, which may be
		// none.
		if (! missingZoneIds.isEmpty()) {
			String requestedZonesId = zoneIds.stream().map(Objects::toString).collect(Collectors.joining(","));
			String errorDescription = "Zones '" + missingZoneIds + "' was not found (requested: '" + requestedZonesId + "').";
			actionLogger.info(errorDescription);
		}
		return loadedZoneIds;
	}

	/**
	 * Reads the valid permits for the zones and license plates from the DAO.
	 */
	public Set<EnfPermit> validPermits(Collection<Integer> zoneIds, Collection<String> licensePlate, Duration gracePeriod) {
		return dao.validPermits(zoneIds, licensePlate, gracePeriod);
	}
}
