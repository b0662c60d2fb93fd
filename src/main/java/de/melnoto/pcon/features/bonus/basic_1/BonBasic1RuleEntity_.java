/*
 * A JPA static metamodel for BonBasic1RuleEntity. The persistence provider fills the attribute
 * fields, which Criteria queries then use as typed references to the entity's properties. The
 * string constants give the same property names for queries built by name.
 */
package de.melnoto.pcon.features.bonus.basic_1;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.Duration;

@StaticMetamodel(BonBasic1RuleEntity.class)
public abstract class BonBasic1RuleEntity_ {

	public static volatile SingularAttribute<BonBasic1RuleEntity, Duration> duration;
	public static volatile SingularAttribute<BonBasic1RuleEntity, BigDecimal> price;
	public static volatile SingularAttribute<BonBasic1RuleEntity, BonBasic1ConfigEntity> bonus;
	public static volatile SingularAttribute<BonBasic1RuleEntity, Integer> id;
	public static volatile SingularAttribute<BonBasic1RuleEntity, String> renewAt;
	
	public static final String DURATION = "duration";
	public static final String PRICE = "price";
	public static final String BONUS = "bonus";
	public static final String ID = "id";
	public static final String RENEW_AT = "renewAt";
	
}
