package de.melnoto.pcon.model.zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.Duration;

/**
 * The settings for permit extension to be used for a given {@link Zone}.
 *
 */
@StaticMetamodel(PermitExtensionOptions.class)
public abstract class PermitExtensionOptions_ {
	/**
	 * Attribute names as strings. They must match the field names of PermitExtensionOptions
	 * exactly, or string-based criteria paths fail at runtime.
	 */
	public static final String ID = "id";
	public static final String ENABLED = "enabled";
	public static final String TOLERANCE_TIME = "toleranceTime";
	public static final String PENALTY_TIME = "penaltyTime";
	public static final String PENALTY_VALUE = "penaltyValue";
	/**
	 * Typed Integer here although the entity field is a primitive int, because metamodel
	 * attributes use wrapper types.
	 */
	public static final String MAX_PERMITS = "maxPermits";
	public static final String MAX_DURATION = "maxDuration";
	public static final String MAX_PRICE = "maxPrice";
	public static final String ZONE = "zone";
	
    /**
     * Assigned by the JPA provider at startup and null until then. Volatile so every thread sees
     * the assignment.
     */
    public static volatile EntityType<PermitExtensionOptions> class_;

	/** Same as the {@link Zone}'s ID. */
	public static volatile SingularAttribute<PermitExtensionOptions, Integer> id;
	
	/** If false, permit extension is disabled in the given zone. */
	public static volatile SingularAttribute<PermitExtensionOptions, Boolean> enabled;

	/** 
	 * A tolerance time allows for an "inner" permit extension without the need
	 * or costs. 
	 */
	public static volatile SingularAttribute<PermitExtensionOptions, Duration> toleranceTime;

	/**
	 * Applied penalty interval once tolerance time expires.
	 */
	public static volatile SingularAttribute<PermitExtensionOptions, Duration> penaltyTime;
	
	/** 
	 * The cost value of a single penalty time interval. 
	 */
	public static volatile SingularAttribute<PermitExtensionOptions, BigDecimal> penaltyValue;

	/** Maximum permit extension cycles.  */
	public static volatile SingularAttribute<PermitExtensionOptions, Integer> maxPermits;
	
	/**
	 * The maximum time allowed for any number of permit extensions. At this
	 * point a single permit has to be purchased again.  
	 */
	public static volatile SingularAttribute<PermitExtensionOptions, Duration> maxDuration;
	
	/** 
	 * The maximum price allowed for any number of permit extensions. At this
	 * point a single permit has to be purchased again.
	 */
	public static volatile SingularAttribute<PermitExtensionOptions, BigDecimal> maxPrice;
	
	/**
	 * The {@link Zone} these settings apply to.
	 */
	public static volatile SingularAttribute<PermitExtensionOptions, Zone> zone;
}
