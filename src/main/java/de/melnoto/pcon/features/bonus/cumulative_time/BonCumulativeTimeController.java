/*
 * Serves the GET and PUT endpoints for a zone's cumulative-time bonus configuration. Both load the
 * zone through the secure entity loader first. GET returns the stored row, or a disabled default
 * when the zone has none. PUT finds or creates the zone's row and copies the request onto it. The
 * entity is managed inside the transaction, so the changes are written at commit without a second
 * save.
 */
package de.melnoto.pcon.features.bonus.cumulative_time;

import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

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
@RequestMapping(path = "/api/pcon/ui/zones/{id}/bonus/cumulative-time")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class BonCumulativeTimeController {

  @Autowired
  private BonCumulativeTimeRepository repo;
  
  @Autowired
  private SecureEntityLoaderService entityLoader;
  
  @GetMapping("/")
  public BonCumulativeTimeUi getConfig(
      @PathVariable("id")
      int zoneId) {
    
    var zone = entityLoader.loadZone(zoneId);

    // The default is not stored, so reading an unconfigured zone has no side effect.
    return repo.findByZone(zone)
        .map(BonCumulativeTimeUi::new)
        .orElseGet(BonCumulativeTimeUi::defaultValue);
  }
  
  @PutMapping("/")
  @Transactional
  public void setConfig(
      @PathVariable("id")
      int zoneId,
      @RequestBody
      BonCumulativeTimeUi config) {
    
    var zone = entityLoader.loadZone(zoneId);
    
    var cfgEnity = repo.findByZone(zone)
      .orElseGet(() -> {
        var entity = new BonCumulativeTimeEntity();
        entity.setZone(zone);
        updateEntity(entity,  BonCumulativeTimeUi.defaultValue());
        return repo.save(entity);
      });
    
    updateEntity(cfgEnity, config);
  }
  
  /**
   * The only mapping from request record to entity; resetPattern is stored as the renew cron.
   */
  public static void updateEntity(BonCumulativeTimeEntity entity, BonCumulativeTimeUi ui) {
    entity.setEnabled(ui.enabled());
    entity.setRenewCron(ui.resetPattern());
  }
}
