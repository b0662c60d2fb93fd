/*
 * Serves an area's PagoPa settings over REST, for callers holding ROLE_PCON_BONUS_MANAGE. Each
 * handler loads the area through SecureEntityLoaderService first, then reads or writes the config
 * through PagoPaService. The config has no zone list, so it is stored and returned as given, and
 * no delete endpoint is offered.
 */
package de.melnoto.pcon.features.partners.pagopa;

import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/pago-pa/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class PagoPaController {

    private final PagoPaService cfgService;
    private final SecureEntityLoaderService entityLoader;

    public PagoPaController(PagoPaService cfgService, SecureEntityLoaderService entityLoader) {
        this.cfgService = cfgService;
        this.entityLoader = entityLoader;
    }

    @GetMapping("config")
    @Transactional(readOnly = true)
    public PagoPaConfigDto getConfig(@PathVariable int id) {
        var area = entityLoader.loadArea(id);
        return cfgService.fetchConfigController(area);
    }

    @PostMapping("config")
    @Transactional
    public void setConfig(@PathVariable int id, @RequestBody PagoPaConfigDto config) {
        var area = entityLoader.loadArea(id);
        // The posted body is passed to updateConfig unchanged.
        cfgService.updateConfig(area, config);
    }
}
