/*
 * Supplies the stored EasyPark configuration per area through the shared partner base class, and
 * builds the default used when an area has none yet.
 */
package de.melnoto.pcon.features.partners.easy_park;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.stereotype.Service;

/** Offers config for Easy Park. */
@Service
public class EpConfigService extends PartnersConfigurationServiceBase<EpConfigDto> {

    /**
     * Ties this service to the EASY_PARK partner type in the base class.
     */
    protected EpConfigService() {
        super(AreaPartnerType.EASY_PARK);
    }

    @Override
    public EpConfigDto newDefaultConfig() {
        // Default config: disabled, blank general texts, zero VAT, a preset auth gateway with an
        // empty refresh token, no zone mapping and no token info.
        return new EpConfigDto(
                false,
                new EpConfigGeneral("", "", "", BigDecimal.ZERO),
                new EpConfigAuth("https://external-gw.easyparksystem.net/api/get-jwt", ""),
                List.of(),
                null
        );
    }
}
