/*
 * REST endpoints for reading, replacing and deleting one area's EasyPark configuration, open only
 * to the bonus-manage role. Each call first loads the area by its path id and then works on the
 * stored config through EpConfigService. Reads and writes both line the zone list up with the
 * area's own zones. Stored token info is never returned and never taken from the client; a write
 * carries over the stored value.
 */
package de.melnoto.pcon.features.partners.easy_park;

import de.melnoto.pcon.features.partners.PartnerUtils;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/easy-park/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class EpController {

    @Autowired
    private SecureEntityLoaderService entityLoader;

    @Autowired
    private EpConfigService cfgService;

    @GetMapping("config")
    @Transactional(readOnly = true)
    public EpConfigDto getConfig(@PathVariable int id) {
        // The area is loaded before any config access, so every later step works on that resolved
        // area.
        final Area area = this.entityLoader.loadArea(id);
        final EpConfigDto cfg = this.cfgService.fetchConfigController(area);

        // For a zone that the adjust helper adds, the factory builds an entry with no areaNo, for
        // the UI to fill in.
        final List<EpConfigZone> epZones
                = PartnerUtils.adjustZones(area.getZones(), cfg.zones(), zId -> new EpConfigZone(zId, null));

        // Stored auth can be missing; the Optional turns it and each missing part into empty
        // strings, so the UI always gets an auth object.
        final Optional<EpConfigAuth> authO = Optional.ofNullable(cfg.auth());
        // Token info is set to null so that the cached token never leaves the server.
        return new EpConfigDto(
                cfg.enabled(),
                cfg.general(),
                new EpConfigAuth(
                        authO.map(EpConfigAuth::authGateway).orElse(""),
                        authO.map(EpConfigAuth::refreshToken).orElse("")
                ),
                epZones,
                null
        );
    }

    @PutMapping("config")
    @Transactional
    public void setConfig(@PathVariable("id") Integer areaId, @RequestBody EpConfigDto cfgUi) {
        final Area area = this.entityLoader.loadArea(areaId);
        // Read only so the stored token info can be kept in the new config.
        final EpConfigDto cfgExisting = this.cfgService.fetchConfigController(area);

        // Adjust zones to the area's zones, only keep zones with an area number.
        List<EpConfigZone> allowedZones = PartnerUtils.adjustZones(
                        area.getZones(),
                        cfgUi.zones(),
                        rtbId -> new EpConfigZone(rtbId, null))
                .stream()
                .filter(z -> z.areaNo() != null)
                .toList();

        // cfgUi.auth() is read directly, so the request body must contain an auth object.
        final EpConfigDto cfgNew = new EpConfigDto(
                cfgUi.enabled(),
                cfgUi.general(),
                new EpConfigAuth(
                        cfgUi.auth().authGateway(),
                        cfgUi.auth().refreshToken()
                ),
                allowedZones,
                // Not configurable in UI, keep the existing one.
                cfgExisting.jwt()
        );

        // Replaces the whole stored config with the one built above.
        this.cfgService.updateConfig(area, cfgNew);
    }

    @DeleteMapping("config")
    @Transactional
    public void deleteConfig(@PathVariable int id) {
        final Area area = this.entityLoader.loadArea(id);
        // Removes the area's EasyPark config entirely.
        this.cfgService.deleteConfig(area);
    }
}
