/*
 * Exposes REST endpoints to read and replace one area's partner request settings, for users with
 * the bonus-manage role. Each call first loads the area through the secure entity loader.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/brain-behind/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class BrbController {

    @Autowired
    private BrbConfigurationService cfgService;

    @Autowired
    private SecureEntityLoaderService entityLoader;

    @GetMapping("config")
    @Transactional(readOnly = true)
    public BrbRequestConfigDto getConfig(@PathVariable int id) {
        Area area = entityLoader.loadArea(id);
        // Returns the settings through the controller-side fetch of the configuration service.
        return cfgService.fetchConfigController(area);
    }

    @PostMapping("config")
    @Transactional
    public void setConfig(@PathVariable int id, @RequestBody BrbRequestConfigDto config) {
        Area area = entityLoader.loadArea(id);
        // Stores the posted settings as received, with no zone adjustment or filtering.
        this.cfgService.updateConfig(area, config);
    }

}
