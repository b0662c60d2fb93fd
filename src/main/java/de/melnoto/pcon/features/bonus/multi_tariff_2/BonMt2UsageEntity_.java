/*
 * JPA static metamodel for usage rows, with attribute name constants and typed handles that the
 * persistence provider fills at startup. pdm is the link the daily count follows to reach the
 * PDM's zone.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(BonMt2UsageEntity.class)
public abstract class BonMt2UsageEntity_ {
	public static final String ID = "id";
	public static final String LPN = "lpn";
	public static final String USED = "used";
	public static final String PDM = "pdm";

	public static volatile EntityType<BonMt2UsageEntity> class_;
	public static volatile SingularAttribute<BonMt2UsageEntity, Integer> id;
	public static volatile SingularAttribute<BonMt2UsageEntity, String> lpn;
	public static volatile SingularAttribute<BonMt2UsageEntity, OffsetDateTime> used;
	public static volatile SingularAttribute<BonMt2UsageEntity, Pdm> pdm;
}
