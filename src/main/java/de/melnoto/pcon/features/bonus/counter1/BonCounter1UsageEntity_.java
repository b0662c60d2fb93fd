/*
 * Static JPA metamodel for the usage entity. The constants name its attributes as strings, and the
 * persistence provider sets the volatile attribute fields at startup for typed criteria queries.
 */
package de.melnoto.pcon.features.bonus.counter1;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;

@StaticMetamodel(BonCounter1UsageEntity.class)
public abstract class BonCounter1UsageEntity_ {

    public static final String ID = "id";
    public static final String CURRENT = "current";
    public static final String DATE = "date";
    public static final String RULE = "rule";

    public static volatile EntityType<BonCounter1UsageEntity> class_;

    public static volatile SingularAttribute<BonCounter1UsageEntity, Integer> id;
    public static volatile SingularAttribute<BonCounter1UsageEntity, Integer> current;
    public static volatile SingularAttribute<BonCounter1UsageEntity, LocalDate> date;
    /**
     * Handle for the rule reference stored in the config_id column.
     */
    public static volatile SingularAttribute<BonCounter1UsageEntity, BonCounter1RuleEntity> rule;

}
