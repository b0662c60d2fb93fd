/*
 * JPA static metamodel of BonMt1RuleEntity. The persistence provider fills the volatile attribute
 * fields at runtime for type-checked criteria queries, and the string constants hold the attribute
 * names for references by name.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_1;

import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BonMt1RuleEntity.class)
@SuppressWarnings("java:S116")
public abstract class BonMt1RuleEntity_ {

    /**
     * Field for {@link #id}.
     */
    public static final String ID = "id";

    public static volatile SingularAttribute<BonMt1RuleEntity, String> lpn;
    /**
     * Field for {@link #lpn}.
     *
     * @see BonMt1RuleEntity#lpn
     */
    public static final String LPN = "lpn";

    /**
     * The ID constant above holds the name of this attribute.
     */
    public static volatile SingularAttribute<BonMt1RuleEntity, Integer> id;

    public static volatile SingularAttribute<BonMt1RuleEntity, TariffInfo> tariffInfo;
    /**
     * Field for {@link #tariffInfo}.
     *
     * @see BonMt1RuleEntity#tariffInfo
     */
    public static final String TARIFF_INFO = "tariffInfo";

    public static volatile SingularAttribute<BonMt1RuleEntity, Zone> zone;
    /**
     * Field for {@link #zone}.
     *
     * @see BonMt1RuleEntity#zone
     */
    public static final String ZONE = "zone";

    /**
     * Entity type handle for the whole class, which the provider also sets at runtime.
     */
    public static volatile EntityType<BonMt1RuleEntity> class_;
}
