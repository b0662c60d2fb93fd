package de.melnoto.pcon.model.clearing;

import de.melnoto.pcon.model.CashBoxItem;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;

import java.math.BigDecimal;
import java.util.List;

/**
 * Represents a cash clearing.
 * <p>
 * This entity is a subclass of {@link Clearing}, stored in the same table with discriminator value 1.
 */
@Entity
@DiscriminatorValue("1")
public class CashClearing extends Clearing {

    /**
     * All clearings share one table, so rows of other clearing types leave this column empty.
     */
    @Column(name = "clr_recharge")
    private BigDecimal valueRecharged;

    /**
     * Unidirectional one-to-many. The foreign key cbi_clearing_id sits in the cash box item table
     * and points back to this clearing.
     */
    @OneToMany
    @JoinColumn(name = "cbi_clearing_id")
    private List<CashBoxItem> cashBox;

    public BigDecimal getValueRecharged() {
        return valueRecharged;
    }

    public void setValueRecharged(BigDecimal valueRecharged) {
        this.valueRecharged = valueRecharged;
    }

    public List<CashBoxItem> getCashBox() {
        return cashBox;
    }

    public void setCashBox(List<CashBoxItem> cashBox) {
        this.cashBox = cashBox;
    }
}
