/*
 * Stores and loads Satispay partner settings through the shared partner configuration base under
 * the SATISPAY partner type; newDefaultConfig supplies a freshly constructed SatispayConfigDto.
 */
package de.melnoto.pcon.features.partners.satispay;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import org.springframework.stereotype.Service;

@Service
class SatispayConfigService extends PartnersConfigurationServiceBase<SatispayConfigDto> {
    public SatispayConfigService() {
        super(AreaPartnerType.SATISPAY);
    }

    @Override
    public SatispayConfigDto newDefaultConfig() {
        return new SatispayConfigDto();
    }
}
