/*
 * Static JPA metamodel of the zone bonus configuration entity, for type-checked criteria queries.
 * The string constants name the entity attributes; the volatile fields stay null until the JPA
 * provider fills them when the persistence unit starts.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link BonMt2ConfigEntity}.
 */
@StaticMetamodel(BonMt2ConfigEntity.class)
public abstract class BonMt2ConfigEntity_ {

	public static final String ID = "id";
	public static final String ZONE = "zone";
	public static final String USAGE_PER_DAY = "usagePerDay";

	public static volatile EntityType<BonMt2ConfigEntity> class_;

	public static volatile SingularAttribute<BonMt2ConfigEntity, Integer> id;
	public static volatile SingularAttribute<BonMt2ConfigEntity, Zone> zone;
	public static volatile SingularAttribute<BonMt2ConfigEntity, Integer> usagePerDay;

}
