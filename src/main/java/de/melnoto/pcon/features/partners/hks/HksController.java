/*
 * Exposes a GET and a POST config endpoint under an area id, both limited to
 * ROLE_PCON_BONUS_MANAGE. Each first resolves the area through SecureEntityLoaderService and then
 * hands it to HksConfigService. The read runs in a read-only transaction and the write in a
 * regular one. The write normalizes the base URL before storing.
 */
package de.melnoto.pcon.features.partners.hks;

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

@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/hks/")
class HksController {

    @Autowired
    private HksConfigService cfgService;
    @Autowired
    private SecureEntityLoaderService entityLoader;

    @GetMapping("config")
    @PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
    @Transactional(readOnly = true)
    public HksConfigDto getConfig(@PathVariable int id) {
        // load area
        var area = entityLoader.loadArea(id);
        // fetch from config service
        return cfgService.fetchConfigController(area);
    }


    @PostMapping("config")
    @PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
    @Transactional
    public void setConfig(
            @PathVariable int id,
            @RequestBody HksConfigDto config
    ) {

        var validatedConfig = new HksConfigDto(
                // keep provided value
                config.enabled(),
                // cut trailing '/' if present
                Strings.CS.removeEnd(config.baseUrl(), "/"),
                // keep provided values
                config.user(),
                config.password()
        );

        // load area
        var area = entityLoader.loadArea(id);
        // update config via config service
        cfgService.updateConfig(area, validatedConfig);
    }
}
