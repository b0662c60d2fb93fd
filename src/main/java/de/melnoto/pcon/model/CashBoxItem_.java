/*
 * Static JPA metamodel for CashBoxItem, with name strings and provider-filled typed handles for
 * its id, kind and count.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CashBoxItem.class)
public abstract class CashBoxItem_ {
	
	public static final String ID = "id";
	public static final String CASH_KIND = "cashKind";
	public static final String COUNT = "count";

	public static volatile EntityType<CashBoxItem> class_;
	public static volatile SingularAttribute<CashBoxItem, Long> id;
	public static volatile SingularAttribute<CashBoxItem, CashKind> cashKind;
	/**
	 * Uses Integer because metamodel attributes take the wrapper type of the primitive int field.
	 */
	public static volatile SingularAttribute<CashBoxItem, Integer> count;
}
