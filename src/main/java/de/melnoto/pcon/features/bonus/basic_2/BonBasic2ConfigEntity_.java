/*
 * JPA static metamodel for the bonus configuration entity. It gives typed attributes and their
 * string names for criteria queries on duration, gap, price, zone, mode, max park days, id and the
 * enabled flag.
 */
package de.melnoto.pcon.features.bonus.basic_2;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.Duration;

@StaticMetamodel(BonBasic2ConfigEntity.class)
public abstract class BonBasic2ConfigEntity_ {

	/**
	 * Each constant holds an attribute name as a plain string, matching the volatile field of the
	 * same name below, for APIs that take names instead of typed attributes.
	 */
	public static final String DURATION = "duration";
	public static final String START_OF_PERMIT_MODE = "startOfPermitMode";
	public static final String ZONE = "zone";
	public static final String PRICE = "price";
	public static final String GAP = "gap";
	public static final String MAX_PARK_DAYS = "maxParkDays";
	public static final String ID = "id";
	public static final String ENABLED = "enabled";

	/**
	 * These are left null in code; the JPA provider assigns them when the persistence unit starts,
	 * so they can be used only after that.
	 */
	public static volatile SingularAttribute<BonBasic2ConfigEntity, Duration> duration;
	public static volatile SingularAttribute<BonBasic2ConfigEntity, Boolean> startOfPermitMode;
	public static volatile SingularAttribute<BonBasic2ConfigEntity, Zone> zone;
	public static volatile SingularAttribute<BonBasic2ConfigEntity, BigDecimal> price;
	public static volatile SingularAttribute<BonBasic2ConfigEntity, Duration> gap;
	public static volatile SingularAttribute<BonBasic2ConfigEntity, Integer> maxParkDays;
	public static volatile SingularAttribute<BonBasic2ConfigEntity, Integer> id;
	public static volatile EntityType<BonBasic2ConfigEntity> class_;
	public static volatile SingularAttribute<BonBasic2ConfigEntity, Boolean> enabled;
}
