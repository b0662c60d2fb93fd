package de.melnoto.pcon.features.partners.ftt;

import de.melnoto.pcon.features.partners.PartnerUtils;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** REST controller for FTT configuration. */
@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/ftt/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class FttController {

  @Autowired private FttConfigService cfgService;

  @Autowired private SecureEntityLoaderService entityLoader;

  /**
   * Get FTT configuration for given area.
   *
   * @param id Area ID.
   * @return Persisted configuration if exists; empty configuration otherwise.
   */
  @GetMapping("config")
  @Transactional(readOnly = true)
  public FttConfigDto getConfig(@PathVariable int id) {
    Area area = entityLoader.loadArea(id);
    FttConfigDto cfg = cfgService.fetchConfigController(area);
    // Stored zones are aligned with the area's current zones. The factory gives an entry with an
    // empty FTT ID to a zone that has none, so the UI can list every zone.
    List<FttConfigZone> uiZones =
        PartnerUtils.adjustZones(area.getZones(), cfg.zones(), z -> new FttConfigZone(z, ""));
    return new FttConfigDto(cfg.enabled(), cfg.url(), cfg.authorization(), cfg.providerId(), cfg.errorEmail(), uiZones);
  }

  /**
   * Store FTT configuration for given area. Zones without FTT zone ID are dropped.
   *
   * @param id Area ID.
   * @param config New FTT configuration.
   */
  @PostMapping("config")
  @Transactional
  public void setConfig(@PathVariable int id, @RequestBody FttConfigDto config) {
    Area area = entityLoader.loadArea(id);
    // Zones are adjusted as for reading, then entries with an empty FTT ID are dropped.
    // Placeholders are never stored, and clearing an ID unmaps the zone. A whitespace-only ID is
    // kept.
    List<FttConfigZone> zones =
        PartnerUtils.adjustZones(area.getZones(), config.zones(), z -> new FttConfigZone(z, ""))
            .stream()
            .filter(z -> StringUtils.isNotEmpty(z.fttId()))
            .toList();
    // A new record is built so that only the filtered zone list is stored, not the zones as
    // received.
    FttConfigDto newConfig =
        new FttConfigDto(
            config.enabled(), config.url(), config.authorization(), config.providerId(), config.errorEmail(), zones);
    cfgService.updateConfig(area, newConfig);
  }

  /**
   * Delete FTT configuration of given area.
   *
   * @param id Area ID.
   */
  @DeleteMapping("config")
  @Transactional
  public void deleteConfig(@PathVariable int id) {
    Area area = entityLoader.loadArea(id);
    cfgService.deleteConfig(area);
  }
}
