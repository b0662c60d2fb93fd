package de.melnoto.pcon.features.partners.pagopa;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.melnoto.pcon.features.bonus.utils.JsonUtils;
import de.melnoto.pcon.features.partners.PartnesConfigurationServiceBase;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaPartnerType;
import de.melnoto.pcon.repositories.AreaPartnerRepository;

import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Configuration service for the pagoPA partner.
 */
@Service
class PagoPaConfigService extends PartnesConfigurationServiceBase<PagoPaConfigDto> {

    public PagoPaConfigService(AreaPartnerRepository configRepo, ObjectMapper objectMapper) {
        // Binds the base service to AreaPartnerType.PAGO_PA.
        super(AreaPartnerType.PAGO_PA, configRepo, objectMapper);
    }

    @Override
    public PagoPaConfigDto newDefautlConfig() {
        return new PagoPaConfigDto();
    }

    /**
     * Checks if the supplied {@code prefix} is not used by any area other than
     * {@code area}. The prefix is used to generate the "totemID" in the pagoPA API.
     * 
     * @param area   the area which will use the prefix
     * @param prefix the prefix to be applied
     * @return {@code true} if the prefix is unique, {@code false} if the prefix is
     *         in use by any other area
     */
    public boolean isPrevixUnique(Area area, int prefix) {
        // Parses the JSON config of every other pagoPA area on each call. The area's own saved
        // prefix is excluded by id, so re-saving it never clashes. A config with a null
        // totemPrefix never matches.
        var prexifExits = configRepo.findByType(AreaPartnerType.PAGO_PA).stream() //
                .filter(p -> !Objects.equals(p.getArea().getId(), area.getId())) //
                .map(p -> JsonUtils.readValue(p.getConfig(), PagoPaConfigDto.class)) //
                .anyMatch(c -> Objects.equals(c.totemPrefix(), prefix));
        return !prexifExits;
    }

}
