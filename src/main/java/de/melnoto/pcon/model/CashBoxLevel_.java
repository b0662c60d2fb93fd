/*
 * Static JPA metamodel for CashBoxLevel: name strings and typed handles for its id, amount,
 * currency, payment type, last clearing time and owning Pdm. Criteria queries can use the handles
 * once the persistence provider has filled them.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

@StaticMetamodel(CashBoxLevel.class)
public abstract class CashBoxLevel_ {

	public static final String ID = "id";
	public static final String LEVEL = "level";
	public static final String CURRENCY = "currency";
	public static final String PAYMENT_TYPE = "paymentType";
	public static final String LAST_CLEARING = "lastClearing";
	public static final String PDM = "pdm";
	
	public static volatile EntityType<CashBoxLevel> class_;
	public static volatile SingularAttribute<CashBoxLevel, Integer> id;
	/**
	 * BigDecimal, so sums and comparisons in Criteria stay decimal.
	 */
	public static volatile SingularAttribute<CashBoxLevel, BigDecimal> level;
	public static volatile SingularAttribute<CashBoxLevel, String> currency;
	public static volatile SingularAttribute<CashBoxLevel, PaymentType> paymentType;	
	public static volatile SingularAttribute<CashBoxLevel, OffsetDateTime> lastClearing;	
	/**
	 * Points to the Pdm entity, which allows joins and filters by Pdm.
	 */
	public static volatile SingularAttribute<CashBoxLevel, Pdm> pdm;	
	
}
