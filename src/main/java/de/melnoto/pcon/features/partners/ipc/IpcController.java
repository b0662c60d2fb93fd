/*
 * Serves the IPC partner settings of one area over REST, for callers holding
 * ROLE_PCON_BONUS_MANAGE. Each handler first loads the area through SecureEntityLoaderService by
 * its path id, then works through IpcService. Reads and writes both pass the zone list through
 * PartnerUtils.adjustZones against the area's own zones, with notConfiguredZone as the factory for
 * placeholder entries.
 */
package de.melnoto.pcon.features.partners.ipc;

import de.melnoto.pcon.features.partners.PartnerUtils;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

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
@RequestMapping("/api/pcon/ui/areas/{id}/partners/ipc/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class IpcController {

    private final IpcService partnerService;
    private final SecureEntityLoaderService entityLoader;

    IpcController(IpcService partnerService, SecureEntityLoaderService entityLoader) {
        this.partnerService = partnerService;
        this.entityLoader = entityLoader;
    }

    @GetMapping("config")
    @Transactional(readOnly = true)
    public IpcConfigDto getConfig(@PathVariable int id) {
        var area = entityLoader.loadArea(id);
        var cfg = partnerService.fetchConfigController(area);
        var uiZones = PartnerUtils.adjustZones(
                area.getZones(),
                cfg.zones(),
                IpcConfigDto::notConfiguredZone);
        // The response is rebuilt rather than returned as stored, so the UI sees the adjusted zone
        // list while enabled, base URL and password pass through unchanged.
        return new IpcConfigDto(cfg.enabled(), cfg.baseUrl(), cfg.password(), uiZones);
    }

    @PostMapping("config")
    @Transactional
    public void setConfig(@PathVariable int id, @RequestBody IpcConfigDto cfg) {
        var area = entityLoader.loadArea(id);
        // The client's zone list is adjusted against the area's zones with the same factory as on
        // read, and only the adjusted list is saved.
        var zones = PartnerUtils.adjustZones(
                area.getZones(),
                cfg.zones(),
                IpcConfigDto::notConfiguredZone);
        var newConfig = new IpcConfigDto(cfg.enabled(), cfg.baseUrl(), cfg.password(), zones);
        partnerService.updateConfig(area, newConfig);
    }

    @DeleteMapping("config")
    @Transactional
    public void deleteConfig(@PathVariable int id) {
        var area = entityLoader.loadArea(id);
        // Delegates removal to IpcService; no zone handling is involved.
        partnerService.deleteConfig(area);
    }
}
