/*
 * REST endpoints for reading, saving and deleting the OneCard configuration of a single area. The
 * path carries the area ID, and the class-level PreAuthorize limits every endpoint to
 * ROLE_PCON_BONUS_MANAGE. Each endpoint loads the area first and then delegates to
 * OneCardConfigService. Reads run in a read-only transaction, while saves and deletes run in a
 * writable one.
 */
package de.melnoto.pcon.features.partners.touchnet;

import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import org.apache.commons.lang3.Strings;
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
@RequestMapping("/api/pcon/ui/areas/{areaId}/partners/one-card")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class OneCardController {

  private final OneCardConfigService cfgService;

  private final SecureEntityLoaderService entityLoader;

  public OneCardController(OneCardConfigService cfgService,
      SecureEntityLoaderService entityLoader) {
    this.cfgService = cfgService;
    this.entityLoader = entityLoader;
  }

  @GetMapping("config")
  @Transactional(readOnly = true)
  public OneCardConfigDto getConfig(@PathVariable int areaId) {
    final var area = entityLoader.loadArea(areaId);
    final var config = cfgService.fetchConfigController(area);
    // Copies all four fields into a fresh record instead of returning the fetched instance.
    return new OneCardConfigDto(config.enabled(), config.baseUrl(), config.operatorId(), config.operatorPassword());
  }

  @PostMapping("config")
  @Transactional
  public void setConfig(@PathVariable int areaId, @RequestBody OneCardConfigDto config) {
    final var area = entityLoader.loadArea(areaId);
    // Strings.CS.removeEnd drops one trailing slash, case-sensitively. For example, ".../api/" is
    // stored as ".../api", so pathSegment does not produce a double slash later. A URL ending in
    // "//" keeps one slash, and a null URL stays null.
    final var newConfig = new OneCardConfigDto(config.enabled(), Strings.CS.removeEnd(config.baseUrl(), "/"),
        config.operatorId(), config.operatorPassword());

    cfgService.updateConfig(area, newConfig);
  }

  @DeleteMapping("config")
  @Transactional
  public void deleteConfig(@PathVariable int areaId) {
    final var area = entityLoader.loadArea(areaId);
    cfgService.deleteConfig(area);
  }
}
