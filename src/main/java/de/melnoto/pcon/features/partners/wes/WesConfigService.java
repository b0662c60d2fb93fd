/*
 * Provides the per-area WES partner configuration by binding the shared partner configuration base
 * to the WES partner type; the default configuration it creates is disabled and has an empty base
 * URL.
 */
package de.melnoto.pcon.features.partners.wes;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import org.springframework.stereotype.Service;

/**
 * Partner configuration service.
 */
@Service
class WesConfigService extends PartnersConfigurationServiceBase<WesConfigDto> {
    /**
     * Constructor.
     */
    public WesConfigService() {
        super(AreaPartnerType.WES);
    }
    
    
    @Override
    public WesConfigDto newDefaultConfig() {
        return new WesConfigDto();
    }
}
