/*
 * Specializes the shared partner configuration service for AreaPartnerType.HKS, with
 * newDefaultConfig returning the disabled, empty-string HksConfigDto.
 */
package de.melnoto.pcon.features.partners.hks;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import org.springframework.stereotype.Service;

@Service
class HksConfigService extends PartnersConfigurationServiceBase<HksConfigDto> {

    public HksConfigService() {
        super(AreaPartnerType.HKS);
    }

    @Override
    public HksConfigDto newDefaultConfig() {
        return new HksConfigDto();
    }
}
