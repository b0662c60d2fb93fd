/*
 * Spring service that ties the shared partner-configuration logic to the Tranzila partner type and
 * its defaults.
 */
package de.melnoto.pcon.features.partners.tranzila;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import org.springframework.stereotype.Service;

@Service
class TranzilaConfigService
        extends PartnersConfigurationServiceBase<TranzilaConfigDto> {

    public TranzilaConfigService() {
        super(AreaPartnerType.TRANZILA);
    }


    @Override
    public TranzilaConfigDto newDefaultConfig() {
        // The default is disabled, with empty supplier, company, domain and key fields.
        return new TranzilaConfigDto();
    }

}
