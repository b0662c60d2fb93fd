/*
 * Builds the full permit view. It takes the validated permit data from the superclass and adds the
 * price, the issuing machine and the tariff name, all read from the same payment transaction.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.TariffInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Duration;
import java.time.ZoneId;
import java.util.Optional;

@Schema(name = "PermitFull", description = "Parking permit (ticket)")
public class EnfPermitDao extends EnfPermitValidatedDao {

    @Schema(description = "Price payed for the permit.")
    private EnfMonetaryValueDao price;
    
    @Schema(description = "PDM where the permit was issued.")
    private EnfPdmDao pdm;
    
    @Schema(description = "Tariff name used for selling the permit.")
    @JsonProperty("tariff")
    private String tariffName;
    
    public EnfPermitDao(PaymentTransaction pt, ZoneId timeZone, Duration gracePeriod, boolean canViewLpn) {

        // The superclass fixes validity and remaining minutes when this object is built, so they
        // reflect that moment and not the time of serialization.
        super(pt, timeZone, gracePeriod, canViewLpn);
        this.price = new EnfMonetaryValueDao(pt.getAmount(), pt.getCurrency());
        this.pdm = new EnfPdmDao(pt.getId().getPdm());
        // A transaction without tariff info gives a null tariff name instead of throwing. In JSON
        // this field is named tariff.
        this.tariffName = Optional.ofNullable(pt.getTariffInfo())
                .map(TariffInfo::getName)
                .orElse(null);
    }

    public EnfMonetaryValueDao getPrice() {
        return price;
    }

    public EnfPdmDao getPdm() {
        return pdm;
    }

    public String getTariffName() {
        return tariffName;
    }
}
