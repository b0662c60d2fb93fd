/*
 * Export entry for one payment type of one PDM. It holds the last clearing time and a list of
 * money items, one per currency. The controller creates an entry the first time it sees a type and
 * appends money items afterwards.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.PaymentType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name="CashBoxLevels", description = "Cash box levels for one PDM.")
class ExportedCashBoxLevel {

    @Schema(description = "Type of cash box." )
    private PaymentType type;

    @Schema(description = "Time stamp of last cash box clearing.")
    private LocalDateTime lastClearing;

    @Schema(description = "Composition of money in the cash box.")
    @JacksonXmlElementWrapper(localName = "levels")
    @JacksonXmlProperty(localName = "level")
    private List<ExportedMoney> levels;

    /**
     * levels starts as an empty mutable list, so the controller can append money items after
     * construction.
     */
    protected ExportedCashBoxLevel(PaymentType paymentType, LocalDateTime lastClearing) {
        this.type = paymentType;
        this.lastClearing = lastClearing;
        this.levels = new LinkedList<>();
    }

    /**
     * Serializes the type as its enum constant name under "type", or null when no type is set.
     */
    @JsonProperty("type")
    public String getTypeJson() {
        return ( type != null ? type.name() : null );
    }

    /**
     * Used by the controller to match a level's payment type against existing entries.
     */
    public PaymentType getType() {
        return type;
    }

    public LocalDateTime getLastClearing() {
        return lastClearing;
    }

    public List<ExportedMoney> getLevels() {
        return levels;
    }
}
