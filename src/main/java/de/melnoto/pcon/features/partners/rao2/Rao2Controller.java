/*
 * Exposes REST endpoints to read, save and delete an area's RAO2 partner configuration, limited to
 * callers with ROLE_PCON_BONUS_MANAGE. Each call first loads the area through
 * SecureEntityLoaderService and then delegates to Rao2ConfigService within a transaction. Reading
 * and saving both reconcile the configured zone list with the area's current zones through
 * PartnerUtils.adjustZones. The lambda passed to adjustZones builds an entry with an empty partner
 * id for a given zone id.
 */
package de.melnoto.pcon.features.partners.rao2;

import de.melnoto.pcon.features.partners.PartnerConfigZoneId;
import de.melnoto.pcon.features.partners.PartnerUtils;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/rao2/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class Rao2Controller {

	private final Rao2ConfigService cfgService;
	private final SecureEntityLoaderService entityLoader;

	Rao2Controller(Rao2ConfigService cfgService, SecureEntityLoaderService entityLoader) {
		this.cfgService = cfgService;
		this.entityLoader = entityLoader;
	}

	@GetMapping("config")
	@Transactional(readOnly = true)
	public Rao2ConfigDto getConfig(@PathVariable int id) {
		// The area is loaded before anything else, so an area the loader rejects never reaches the
		// configuration service.
		Area area = entityLoader.loadArea(id);
		Rao2ConfigDto cfg = cfgService.fetchConfigController(area);
		List<PartnerConfigZoneId> uiZones = PartnerUtils.adjustZones(
				area.getZones(), cfg.zones(),
				rtbId -> new PartnerConfigZoneId(rtbId, ""));

		// trimToEmpty strips surrounding whitespace and turns null settings into empty strings, so
		// the UI never receives null text.
		return new Rao2ConfigDto(
				cfg.enabled(),
				StringUtils.trimToEmpty(cfg.apiBase()),
				StringUtils.trimToEmpty(cfg.apiToken()),
				StringUtils.trimToEmpty(cfg.companyId()),
				StringUtils.trimToEmpty(cfg.sellerId()),
				uiZones
		);
	}

	@PostMapping("config")
	@Transactional
	public void setConfig(@PathVariable int id, @RequestBody Rao2ConfigDto config) {
		Area area = entityLoader.loadArea(id);
		// After reconciling with the area's zones, entries whose partner id is null or empty are
		// dropped, so only zones mapped to a partner id are stored.
		List<PartnerConfigZoneId> zones = PartnerUtils.adjustZones(
					area.getZones(), config.zones(),
					rtbId -> new PartnerConfigZoneId(rtbId, ""))
				.stream()
				.filter(z -> StringUtils.isNotEmpty(z.parId()))
				.toList();
		// Unlike getConfig, the text settings are stored exactly as sent, without trimming.
		Rao2ConfigDto newConfig = new Rao2ConfigDto(
				config.enabled(),
				config.apiBase(),
				config.apiToken(),
				config.companyId(),
				config.sellerId(),
				zones
		);
		cfgService.updateConfig(area, newConfig);
	}

	@DeleteMapping("config")
	@Transactional
	public void deleteConfig(@PathVariable int id) {
		Area area = entityLoader.loadArea(id);
		cfgService.deleteConfig(area);
	}

}
