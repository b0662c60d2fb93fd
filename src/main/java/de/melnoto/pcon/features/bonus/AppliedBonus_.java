/*
 * JPA static metamodel for AppliedBonus. The string constants hold attribute names for
 * string-based queries. The static attribute fields are assigned by the JPA provider when the
 * persistence unit starts, which lets criteria queries refer to fields with checked types. Every
 * entry must match a field name and type in AppliedBonus.
 */
package de.melnoto.pcon.features.bonus;

import de.melnoto.pcon.model.PaymentTransaction;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.Duration;

@StaticMetamodel(AppliedBonus.class)
public abstract class AppliedBonus_ {

	/**
	 * These are attribute names, not column names, so SOURCE is "source" although the column is
	 * origin.
	 */
	public static final String DURATION = "duration";
	public static final String PRICE = "price";
	public static final String KIND = "kind";
	public static final String PAYMENT = "payment";
	public static final String ID = "id";
	public static final String SOURCE = "source";

	/**
	 * Null until the provider fills the metamodel; volatile makes that assignment visible to every
	 * thread.
	 */
	public static volatile SingularAttribute<AppliedBonus, Duration> duration;
	public static volatile SingularAttribute<AppliedBonus, BigDecimal> price;
	public static volatile SingularAttribute<AppliedBonus, AppliedBonusKind> kind;
	public static volatile SingularAttribute<AppliedBonus, PaymentTransaction> payment;
	public static volatile SingularAttribute<AppliedBonus, Integer> id;
	public static volatile SingularAttribute<AppliedBonus, AppliedBonusSource> source;

	public static volatile EntityType<AppliedBonus> class_;

}
