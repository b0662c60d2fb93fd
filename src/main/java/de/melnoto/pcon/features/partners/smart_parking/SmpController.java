/*
 * Serves REST endpoints that read, save and delete one area's Smart Parking settings, all guarded
 * by the ROLE_PCON_BONUS_MANAGE check. Each handler first loads the area through
 * SecureEntityLoaderService and then delegates to SmpService. Reading and saving both pass a zone
 * list through PartnerUtils.adjustZones together with the area's own zones, so the list the UI
 * receives and the one stored are derived from the area's current zones.
 */
package de.melnoto.pcon.features.partners.smart_parking;

import de.melnoto.pcon.features.partners.PartnerConfigZoneId;
import de.melnoto.pcon.features.partners.PartnerUtils;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handles requests for the Smart Parking configuration.
 */
@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/smart-parking/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class SmpController {

	private final SmpService partnerService;
	private final SecureEntityLoaderService entityLoader;

	SmpController(SmpService partnerService, SecureEntityLoaderService entityLoader) {
		this.partnerService = partnerService;
		this.entityLoader = entityLoader;
	}

	/**
	 * Runs in a read-only transaction so the area's zones can be read while building the response.
	 */
	@GetMapping("config")
	@Transactional(readOnly = true)
	public SmpConfigDto getConfig(@PathVariable int id) {
		Area area = entityLoader.loadArea(id);
		SmpConfigDto cfg = partnerService.fetchConfigController(area);

		// Only the zone list is replaced; enabled, URL and credentials are copied unchanged from
		// the stored config.
		List<PartnerConfigZoneId> uiZones = PartnerUtils.adjustZones(
				area.getZones(), cfg.zones(), SmpConfigDto::notConfiguredZone);
		return new SmpConfigDto(
				cfg.enabled(),
				cfg.baseUrl(), cfg.userName(), cfg.password(),
				uiZones);
	}

	@PostMapping("config")
	@Transactional
	public void setConfig(@PathVariable int id, @RequestBody SmpConfigDto cfg) {
		Area area = entityLoader.loadArea(id);
		// The submitted zones are adjusted against the area's zones before saving, the same way as
		// on read.
		List<PartnerConfigZoneId> zones = PartnerUtils.adjustZones(
				area.getZones(), cfg.zones(), SmpConfigDto::notConfiguredZone);
		SmpConfigDto newConfig = new SmpConfigDto(
				cfg.enabled(),
				cfg.baseUrl(), cfg.userName(), cfg.password(),
				zones);
		partnerService.updateConfig(area, newConfig);
	}

	/**
	 * Removes the stored config for the area; a later GET goes through fetchConfigController
	 * again.
	 */
	@DeleteMapping("config")
	@Transactional
	public void deleteConfig(@PathVariable int id) {
		Area area = entityLoader.loadArea(id);
		partnerService.deleteConfig(area);
	}

}
