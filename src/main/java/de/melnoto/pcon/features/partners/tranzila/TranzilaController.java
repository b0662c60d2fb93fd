/*
 * REST endpoints that read, replace and delete the Tranzila configuration of one area. Each
 * endpoint loads the area by its path ID through the entity loader and then hands it to the
 * configuration service inside a transaction. Only callers with the bonus-manage role reach any of
 * these endpoints.
 */
package de.melnoto.pcon.features.partners.tranzila;

import de.melnoto.pcon.model.Area;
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

/**
 * Controller to read and modify {@link TranzilaConfigDto}.
 */
@RestController
@RequestMapping("/api/pcon/ui/areas/{areaId}/partners/tranzila")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class TranzilaController {

    private final TranzilaConfigService cfgService;
    private final SecureEntityLoaderService entityLoader;

    public TranzilaController(
            TranzilaConfigService cfgService,
            SecureEntityLoaderService entityLoader
    ) {
        this.cfgService = cfgService;
        this.entityLoader = entityLoader;
    }


    /**
     * The area load and the config fetch share one read-only transaction.
     */
    @GetMapping("config")
    @Transactional(readOnly = true)
    public TranzilaConfigDto getConfig(
            @PathVariable int areaId
    ) {
        Area area = entityLoader.loadArea(areaId);
        return cfgService.fetchConfigController(area);
    }


    /**
     * Replaces the stored config with the request body; the area load and the update commit or
     * roll back together.
     */
    @PostMapping("config")
    @Transactional
    public void setConfig(
            @PathVariable Integer areaId,
            @RequestBody TranzilaConfigDto config
    ) {
        Area area = entityLoader.loadArea(areaId);
        cfgService.updateConfig(area, config);
    }


    /**
     * Removes the area's Tranzila config; the area is loaded first so the service receives the
     * entity rather than the raw ID.
     */
    @DeleteMapping("config")
    @Transactional
    public void deleteConfig(
            @PathVariable int areaId
    ) {
        Area area = entityLoader.loadArea(areaId);
        cfgService.deleteConfig(area);
    }
}
