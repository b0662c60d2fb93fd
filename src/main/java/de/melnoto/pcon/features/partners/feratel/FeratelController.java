/*
 * REST endpoints to read and store one area's partner config, restricted to the bonus-manage role.
 * Both endpoints load the area through SecureEntityLoaderService before touching the config.
 * Saving takes every field from the request body except the version, which is derived from the
 * stored config.
 */
package de.melnoto.pcon.features.partners.feratel;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import java.util.Optional;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/feratel/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class FeratelController {

    private final FeratelConfigService cfgService;
    private final SecureEntityLoaderService entityLoader;

    public FeratelController(
            FeratelConfigService cfgService,
            SecureEntityLoaderService entityLoader) {

        this.cfgService = cfgService;
        this.entityLoader = entityLoader;
    }

    @GetMapping("config")
    public FeratelConfigDto getConfig(@PathVariable int id) {
        Area area = entityLoader.loadArea(id);
        return cfgService.fetchConfigController(area);
    }

    @PostMapping("config")
    public void setConfig(
            @PathVariable int id,
            @RequestBody FeratelConfigDto config) {

        Area area = entityLoader.loadArea(id);
        FeratelConfigDto dbConfig = cfgService.fetchConfigController(area);
        // The client's version is ignored. A stored 4 becomes 5, and a stored null becomes 0. Auth
        // and ids are stored exactly as sent, so stored credentials are replaced by whatever the
        // request carries.
        FeratelConfigDto validatedConfig = new FeratelConfigDto(
                config.enabled(),
                Optional.ofNullable(dbConfig.version())
                        .map(v -> v + 1)
                        .orElse(0),
                config.auth(),
                config.tenantId(),
                config.checkPointId(),
                config.cardBonus100Id(),
                config.cardBonus50Id()
        );

        cfgService.updateConfig(area, validatedConfig);
    }
}
