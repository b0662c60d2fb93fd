/*
 * Exposes REST endpoints to read, replace and delete one area's card-partner settings, restricted
 * to users holding the bonus-manage role. Each request first loads the area through the secure
 * entity loader, then works on its stored settings via the configuration service. Reading merges
 * the stored zone mappings with the area's current zones. Writing merges the same way and then
 * keeps only zones that carry a location id, so blank entries shown in the UI are not persisted.
 */
package de.melnoto.pcon.features.partners.allgau_card;

import de.melnoto.pcon.features.partners.PartnerUtils;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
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
@RequestMapping("/api/pcon/ui/areas/{id}/partners/awc/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class AwcController {

    private final AwcConfigService cfgService;

    private final SecureEntityLoaderService entityLoader;

    public AwcController(
            AwcConfigService cfgService,
            SecureEntityLoaderService entityLoader,
            ApplicationEventPublisher applicationEventPublisher) {
        this.cfgService = cfgService;
        this.entityLoader = entityLoader;
    }

    @GetMapping("config")
    @Transactional(readOnly = true)
    public AwcConfigDto getConfig(@PathVariable int id) {
        Area area = entityLoader.loadArea(id);
        final var cfg = cfgService.fetchConfigController(area);
        // The factory builds an entry with an empty location id for a given zone id whenever
        // adjustZones asks for one.
        final List<AwcConfigZone> uiZones = PartnerUtils.adjustZones(area.getZones(), cfg.zones(), rtbId -> new AwcConfigZone(rtbId, ""));
        return new AwcConfigDto(
                cfg.enabled(),
                cfg.apiKey(),
                cfg.vendorKey(),
                uiZones
        );
    }

    @PostMapping("config")
    @Transactional
    public void setConfig(@PathVariable int id, @RequestBody AwcConfigDto config) {
        Area area = entityLoader.loadArea(id);
        // Entries whose location id is null or empty are dropped. For example, zone 5 with "A1"
        // and zone 6 with "" stores only zone 5. A whitespace-only id passes this check and is
        // kept.
        final List<AwcConfigZone> zones = PartnerUtils.adjustZones(area.getZones(), config.zones(), rtbId -> new AwcConfigZone(rtbId, ""))
                .stream()
                .filter(z -> StringUtils.isNotEmpty(z.awcLocationId()))
                .toList();
        final var newConfig = new AwcConfigDto(
                config.enabled(),
                config.apiKey(),
                config.vendorKey(),
                zones
        );
        cfgService.updateConfig(area, newConfig);
    }

    /**
     * Removes the stored settings for the area entirely.
     */
    @DeleteMapping("config")
    @Transactional
    public void deleteConfig(@PathVariable int id) {
        Area area = entityLoader.loadArea(id);
        cfgService.deleteConfig(area);
    }

}
