/*
 * Static JPA metamodel for the counting rule entity, giving typed attribute handles for criteria
 * queries. The string constants hold the attribute names. The persistence provider fills the
 * volatile fields when the persistence unit starts, so they are null before that.
 */
package de.melnoto.pcon.features.bonus.counter1;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BonCounter1RuleEntity.class)
public abstract class BonCounter1RuleEntity_ {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String MAX = "max";
    public static final String ZONE = "zone";
    public static final String USAGE = "usage";

    public static volatile EntityType<BonCounter1RuleEntity> class_;

    public static volatile SingularAttribute<BonCounter1RuleEntity, Integer> id;
    public static volatile SingularAttribute<BonCounter1RuleEntity, String> name;
    public static volatile SingularAttribute<BonCounter1RuleEntity, Integer> max;
    public static volatile SingularAttribute<BonCounter1RuleEntity, Zone> zone;
    /**
     * The rule's usage rows; the usage table's unique constraint on rule and day allows at most
     * one row per date.
     */
    public static volatile ListAttribute<BonCounter1RuleEntity, BonCounter1UsageEntity> usage;

}
