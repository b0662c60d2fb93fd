/*
 * Adds the two cash-specific attributes on top of the inherited Clearing_ ones, so a CashClearing
 * root can filter on both.
 */
package de.melnoto.pcon.model.clearing;

import de.melnoto.pcon.model.CashBoxItem;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(CashClearing.class)
public abstract class CashClearing_ extends Clearing_ {

    public static final String VALUE_RECHARGED = "valueRecharged";
    public static final String CASH_BOX = "cashBox";

    public static volatile EntityType<CashClearing> class_;
    public static volatile SingularAttribute<CashClearing, BigDecimal> valueRecharged;
    /**
     * Being a ListAttribute, joining through it yields a ListJoin over CashBoxItem rather than a
     * single-valued path.
     */
    public static volatile ListAttribute<CashClearing, CashBoxItem> cashBox;
}
