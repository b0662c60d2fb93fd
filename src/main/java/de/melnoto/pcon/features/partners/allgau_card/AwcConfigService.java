/*
 * Binds the generic per-area partner configuration storage to the card partner type and its
 * settings record.
 */
package de.melnoto.pcon.features.partners.allgau_card;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import org.springframework.stereotype.Service;

@Service
class AwcConfigService extends PartnersConfigurationServiceBase<AwcConfigDto> {

    public AwcConfigService() {
        super(AreaPartnerType.ALLGAU_CARD);
    }

    /**
     * Supplies the disabled, empty settings built by the no-argument constructor.
     */
    @Override
    public AwcConfigDto newDefaultConfig() {
        return new AwcConfigDto();
    }

}
