/*
 * Static JPA metamodel for CashKind, with name strings and provider-filled typed handles for its
 * id, currency and value.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(CashKind.class)
public abstract class CashKind_ {
	
	public static final String ID = "id";
	public static final String CURRENCY = "currency";
	public static final String VALUE = "value";

	public static volatile EntityType<CashKind> class_;
	public static volatile SingularAttribute<CashKind, Long> id;	
	public static volatile SingularAttribute<CashKind, String> currency;
	/**
	 * BigDecimal, so lookups by value take BigDecimal arguments.
	 */
	public static volatile SingularAttribute<CashKind, BigDecimal> value;
}
