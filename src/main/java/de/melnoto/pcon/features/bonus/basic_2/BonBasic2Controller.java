/*
 * REST endpoints for reading and replacing a zone's license-plate individual bonus settings,
 * limited to the bonus-manage role. Both load the zone through the secure loader and then ask the
 * service for the zone's configuration. GET falls back to an unsaved default, while PUT saves that
 * default first so it has an entity to update. PUT copies the request onto the entity and writes
 * an audit line of what changed.
 */
package de.melnoto.pcon.features.bonus.basic_2;

import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/pcon/ui/zones/{id}/bonus/lpn/basic2")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class BonBasic2Controller {

	private static final Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

	@PersistenceContext
	EntityManager entityManager;

	@Autowired
	private SecureEntityLoaderService entityLoader;

	@Autowired
	private SecurityService securityService;

	@Autowired
	private BonBasic2Service bonusService;

	@GetMapping("properties")
	@Transactional(readOnly = true)
	public BonBasic2UiLcnInidvidualProperties gtLncGetIndividualProperties(@PathVariable("id") int zoneId) {

		var zone = entityLoader.loadZone(zoneId);

		// Nothing is stored on GET: a zone without a configuration shows default values without
		// creating a row.
		return bonusService.findByZone(zone) //
				.map(BonBasic2UiLcnInidvidualProperties::new) //
				.orElseGet(() -> new BonBasic2UiLcnInidvidualProperties(bonusService.createDefaultBonus(zone)));
	}

	@PutMapping("properties")
	@Transactional
	public BonBasic2UiLcnInidvidualProperties putLncGetIndividualProperties(@PathVariable("id") int zoneId,
			@RequestBody BonBasic2UiLcnInidvidualProperties uiBonus) {

		var zone = entityLoader.loadZone(zoneId);

		var dbBonus = bonusService.findByZone(zone) //
				.orElseGet(() -> bonusService.save(bonusService.createDefaultBonus(zone)));

		// This snapshot of the stored values is built before the setters run and copies them at
		// construction, so the later diff compares the old values against the requested ones.
		var baseBonus = new BonBasic2UiLcnInidvidualProperties(dbBonus);

		// Time and gap arrive as minutes and must be present, since they are unboxed here. No
		// explicit save follows; the managed entity is written when the transaction commits.
		dbBonus.setDuration(Duration.ofMinutes(uiBonus.getTime()));
		dbBonus.setEnabled(uiBonus.getEnabled());
		dbBonus.setGap(Duration.ofMinutes(uiBonus.getGap()));
		dbBonus.setMaxParkDays(uiBonus.getMaxParkDays());
		// PAYMENT maps to start-of-permit mode and END_OF_VALIDITY to its opposite; a request
		// without a mode fails in this switch.
		boolean isStartOfPermitMode = switch (uiBonus.getMode()) {
		case PAYMENT -> true;
		case END_OF_VALIDITY -> false;
		};
		dbBonus.setStartOfPermitMode(isStartOfPermitMode);

		// audit log
		var logDiff = LoggerUtils.makeObjectDiff(uiBonus, baseBonus);
		// An empty diff means the request equals the stored state, so nothing is logged.
		if (StringUtils.isNotEmpty(logDiff) && actionLogger.isInfoEnabled()) {
			actionLogger.info(LoggerUtils.formatObjectDiff(securityService.currentUser(),
					"LPN (individual) bonus of " + LoggerUtils.log(zone), logDiff));
		}

		return uiBonus;
	}
}
