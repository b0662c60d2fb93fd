/*
 * Static JPA metamodel for AccuLevel: attribute-name strings for name-based queries and typed
 * attribute handles for Criteria queries. The handle fields start null, and the persistence
 * provider fills them when the persistence unit starts.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(AccuLevel.class)
public abstract class AccuLevel_ {

	/**
	 * Each string must equal the matching field name in AccuLevel, so renaming a field there needs
	 * the same change here.
	 */
	public static final String ID = "id";
	public static final String PDM_TIME = "pdmTime";
	public static final String VOLTAGE_AVG = "voltageAvg";
	public static final String VOLTAGE_MIN = "voltageMin";
	public static final String POW_MCS_SOL = "powMcsSol";
	public static final String POW_SVEN_IN = "powSvenIn";
	public static final String POW_SVEN_BAT = "powSvenBat";
	public static final String PDM = "pdm";

	public static volatile EntityType<AccuLevel> class_;
	public static volatile SingularAttribute<AccuLevel, Long> id;
	public static volatile SingularAttribute<AccuLevel, OffsetDateTime> pdmTime;
	public static volatile SingularAttribute<AccuLevel, Float> voltageAvg;
	public static volatile SingularAttribute<AccuLevel, Float> voltageMin;
	public static volatile SingularAttribute<AccuLevel, Float> powMcsSol;
	public static volatile SingularAttribute<AccuLevel, Float> powSvenIn;
	public static volatile SingularAttribute<AccuLevel, Float> powSvenBat;
	/**
	 * Typed to the Pdm entity, so it can be used in joins and equality checks against a Pdm.
	 */
	public static volatile SingularAttribute<AccuLevel, Pdm> pdm;
}
