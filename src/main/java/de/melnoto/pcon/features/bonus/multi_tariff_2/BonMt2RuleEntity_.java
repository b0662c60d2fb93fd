/*
 * JPA static metamodel for the rule entity. The string constants give each attribute's name, and
 * the static fields give typed attribute handles for criteria queries.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(BonMt2RuleEntity.class)
public abstract class BonMt2RuleEntity_ {
	public static final String ID = "id";
	public static final String LPN = "lpn";
	public static final String VALID_FROM = "validFrom";
	public static final String VALID_TO = "validTo";
	public static final String TARIFF_NAME = "tariffName";
	public static final String EXPIRY_TOLERANCE_IN_DAYS = "expiryToleranceInDays";
	public static final String ZONE = "zone";

	/**
	 * The persistence provider assigns these fields when it starts up; until then they are null.
	 */
	public static volatile EntityType<BonMt2RuleEntity> class_;
	public static volatile SingularAttribute<BonMt2RuleEntity, Integer> id;
	public static volatile SingularAttribute<BonMt2RuleEntity, String> lpn;
	public static volatile SingularAttribute<BonMt2RuleEntity, OffsetDateTime> validFrom;
	public static volatile SingularAttribute<BonMt2RuleEntity, OffsetDateTime> validTo;
	public static volatile SingularAttribute<BonMt2RuleEntity, String> tariffName;
	public static volatile SingularAttribute<BonMt2RuleEntity, Integer> expiryToleranceInDays;
	/**
	 * zone is a single-valued link to Zone. Together with lpn it forms the key the repository and
	 * the upsert look rules up by.
	 */
	public static volatile SingularAttribute<BonMt2RuleEntity, Zone> zone;
}
