/*
 * JPA static metamodel of the rule entity, for typed criteria queries. The persistence provider
 * fills in the volatile static fields at startup.
 */
package de.melnoto.pcon.features.bonus.card_id;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(BonIdRuleEntity.class)
public abstract class BonIdRuleEntity_ {

	/**
	 * Attribute names as strings; they must stay equal to the entity's field names, for example
	 * "usedTimes" and not the column name "used_count".
	 */
	public final static String ID = "id";
	public final static String TYPE = "type";
	public final static String KEY = "key";
	public final static String TARIFF = "tariff";
	public final static String EXPIRATION = "expiration";
	public final static String USED_TIMES = "usedTimes";

	public static volatile EntityType<BonIdRuleEntity> class_;

	public static volatile SingularAttribute<BonIdRuleEntity, Integer> id;
	public static volatile SingularAttribute<BonIdRuleEntity, BonIdTypeEntity> type;
	public static volatile SingularAttribute<BonIdRuleEntity, String> key;
	public static volatile SingularAttribute<BonIdRuleEntity, String> tariff;
	public static volatile SingularAttribute<BonIdRuleEntity, OffsetDateTime> expiration;
	public static volatile SingularAttribute<BonIdRuleEntity, Integer> usedTimes;

}
