/*
 * REST endpoints that read, save and delete an area's RAO configuration, open only to holders of
 * ROLE_PCON_BONUS_MANAGE. Each handler first loads the area by the path id through the entity
 * loader and then delegates storage to RaoConfigService. Reads and writes both pass the zone list
 * through PartnerUtils.adjustZones against the area's current zones, with any added zone getting
 * an empty raoId. The write then drops every zone that still has no raoId.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.features.partners.PartnerUtils;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClient;

@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/rao/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class RaoController {

	@Autowired
	private RaoConfigService cfgService;

	@Autowired
	private SecureEntityLoaderService entityLoader;

	@Autowired
	@Qualifier("wc3rdPartyApi")
	private RestClient restClient;

	@GetMapping("config")
	@Transactional(readOnly = true)
	public RaoConfigDto getConfig(@PathVariable int id) {
		// Every handler loads the area before touching the configuration.
		var area = entityLoader.loadArea(id);
		var cfg = cfgService.fetchConfigController(area);

		// Zones come back reconciled with the area's zones, so the UI can show rows for zones that
		// have no RAO id yet.
		var uiZones = PartnerUtils.adjustZones(area.getZones(), cfg.zones(),
				rtbId -> new RaoConfigZone(rtbId, "")); // new zones without raoId

		// Blank town and zone-id strings, including the default empty ones, reach the UI as null;
		// reseller is passed through untouched.
		return new RaoConfigDto(cfg.enabled(),
				StringUtils.trimToNull(cfg.townProperty()),
				StringUtils.trimToNull(cfg.townValue()),
				StringUtils.trimToNull(cfg.zoneIdProperty()),
				cfg.reseller(), uiZones);
	}

	@PostMapping("config")
	@Transactional
	public void setConfig(@PathVariable int id, @RequestBody RaoConfigDto config) {
		// The area is loaded first, so the configuration is saved against the entity the loader
		// returns.
		var area = entityLoader.loadArea(id);

		// filter out zones without raoId
		var zones = PartnerUtils.adjustZones(area.getZones(), config.zones(),
				rtbId -> new RaoConfigZone(rtbId, ""))
				.stream()
				.filter(z -> StringUtils.isNotEmpty(z.raoId()))
				.toList();

		// The record is rebuilt only to swap in the filtered zones; the string fields are stored
		// exactly as received, not trimmed.
		var newConfig = new RaoConfigDto(config.enabled(), config.townProperty(),
				config.townValue(), config.zoneIdProperty(), config.reseller(), zones);

		cfgService.updateConfig(area, newConfig);
	}

	@DeleteMapping("config")
	@Transactional
	public void deleteConfig(@PathVariable int id) {
		var area = entityLoader.loadArea(id);
		// Removes the stored configuration for the loaded area.
		cfgService.deleteConfig(area);
	}

}
