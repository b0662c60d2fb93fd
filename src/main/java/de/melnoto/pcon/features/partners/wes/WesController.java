package de.melnoto.pcon.features.partners.wes;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * WES controller. Provides API for bootstrap GUI.
 */
@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/wes/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class WesController {
    /**
     * Field injection; the controller has no constructor, so these are set by Spring after
     * creation.
     */
    @Autowired
    private WesConfigService cfgService;
    @Autowired
    private SecureEntityLoaderService entityLoader;

    
    /**
     * Returns WES configuration for given area.
     * 
     * @param id Area ID.
     * @return Configuration (DTO).
     * @throws AccessDeniedException not authorized
     */
    @GetMapping("config")
    @Transactional(readOnly = true)
    public WesConfigDto getConfig(@PathVariable int id) {                
        // Loading goes through the secure loader, so the area must exist and be accessible before
        // anything is read or written.
        Area area = entityLoader.loadArea(id);
        return cfgService.fetchConfigController(area);
    }

    /**
     * Persists area configuration.
     * 
     * @param id Area ID.
     * @param config Configuration (DTO).
     * @throws AccessDeniedException not authorized
     */
    @PostMapping("config")
    @Transactional
    public void setConfig(@PathVariable int id, @RequestBody WesConfigDto config) {         
        // cleanup configuration
        final WesConfigDto validatedConfig = new WesConfigDto(
            config.enabled(),
            Strings.CS.removeEnd(config.baseUrl(), "/"));
        
        // and persist
        Area area = entityLoader.loadArea(id);
        cfgService.updateConfig(area, validatedConfig);
    }
}
