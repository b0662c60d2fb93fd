/*
 * Reads and writes one area's Payzee settings over REST. Both calls load the area through the
 * entity loader and get its stored config from PayzeeConfigService. The read merges the stored
 * zone entries with the area's current zones before returning. The write replaces the version with
 * the stored version plus one.
 */
package de.melnoto.pcon.features.partners.payzee;

import de.melnoto.pcon.features.partners.PartnerConfigZoneId;
import de.melnoto.pcon.features.partners.PartnerUtils;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller to retrieve or update the Payzee configuration of a specific
 * {@link Area}.
 */
@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/payzee/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class PayzeeController {
	private final PayzeeConfigService cfgService;
	private final SecureEntityLoaderService entityLoader;

	PayzeeController(PayzeeConfigService cfgService, SecureEntityLoaderService entityLoader) {
		this.cfgService = cfgService;
		this.entityLoader = entityLoader;
	}

	@Transactional(readOnly = true)
	@GetMapping("config")
	public PayzeeConfigDto getConfig(@PathVariable int id) {
		var area = entityLoader.loadArea(id);
		var config = cfgService.fetchConfigController(area);
		// The lambda builds the entry that adjustZones uses for a zone id it has to fill in, with
		// an empty Payzee zone id.
		var uiZones = PartnerUtils.adjustZones(area.getZones(), config.zones(),
			rtbId -> new PartnerConfigZoneId(rtbId, ""));
		return new PayzeeConfigDto(
			config.enabled(),
			config.auth(),
			config.apiBase(),
			config.version(),
			uiZones
		);
	}

	@Transactional
	@PostMapping("config")
	public void setConfig(@PathVariable int id, @RequestBody PayzeeConfigDto config) {
		var area = entityLoader.loadArea(id);
		var dbConfig = cfgService.fetchConfigController(area);
		// The version sent by the client is ignored. A stored version of 3 becomes 4, so
		// createTokenId gives payzee/<area>/4, and a token cached under the old credentials is not
		// reused.
		var validatedConfig = new PayzeeConfigDto(
			config.enabled(),
			config.auth(),
			config.apiBase(),
			dbConfig.version() + 1,
			config.zones()
		);
		cfgService.updateConfig(area, validatedConfig);
	}
}
