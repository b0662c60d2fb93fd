package de.melnoto.pcon.features.partners;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaPartnerType;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Partner configuration administration.
 */
@RestController
@RequestMapping("/api/pcon/ui/areas/{id}/partners/")
public class PartnersController {

    @Autowired
    private SecureEntityLoaderService entityLoader;

    @Autowired
    private PartnerConfigurationService partnerConfigService;

    /**
     * Returns the status of all configured partners.
     *
     * @param id the areas UID
     * @return the status of all partners
     */
    @GetMapping("status")
    @PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
    public List<PartnerStatusDto> getConfig(@PathVariable int id) {
        Area area = this.entityLoader.loadArea(id);

        // Entries follow enum order, because fetchConfigs returns an EnumMap. There is one entry
        // per stored partner type.
        return this.partnerConfigService.fetchConfigs(area)
                .entrySet().stream()
                .map(c -> new PartnerStatusDto(
                        c.getKey(),
                        c.getValue().enabled()))
                .toList();
    }

    /**
     * Presentation of the status of one partner that is configured for an
     * area.
     *
     * @param partnerType the configured partner to which the status belongs
     * @param enabled the current status (enabled or not)
     */
    public static record PartnerStatusDto(
            @JsonIgnore AreaPartnerType partnerType,
            boolean enabled) {

        /**
         * The partner is serialized as its ordinal, so reordering or inserting AreaPartnerType
         * constants changes the numbers clients see.
         */
        @JsonGetter("partner")
        int partnerJson() {
            return this.partnerType().ordinal();
        }

        /**
         * This annotation is repeated on the accessor so the enum is not also written as a
         * partnerType property.
         */
        @JsonIgnore
        public AreaPartnerType partnerType() {
            return this.partnerType;
        }
    }
}
