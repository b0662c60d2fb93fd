package de.melnoto.pcon.model.zone;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * A zone used in an area to group PDMs and to alter processing of clearings.
 *
 */
@StaticMetamodel(Zone.class)
public abstract class Zone_ {
	/**
	 * Attribute names as strings. Each must match the Zone field name exactly, or string-based
	 * paths fail at runtime.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String COLOR = "color";
	public static final String ENFORCEMENT_MODE = "enforcementMode";
	public static final String IS_DEFAULT_ZONE = "isDefaultZone";
	public static final String PDMS = "pdms";
	public static final String AREA = "area";
	
    /**
     * Set by the JPA provider when the persistence unit starts. It is null before that.
     */
    public static volatile EntityType<Zone> class_;

	/** PK */
	public static volatile SingularAttribute<Zone, Integer> id;
	/** Human readable */
	public static volatile SingularAttribute<Zone, String> name;
	/** Better description */
	public static volatile SingularAttribute<Zone, String> description;
	/** Web color as #rrggbb */
	public static volatile SingularAttribute<Zone, String> color;
	
	/** Enforcement mode for this zone */
	public static volatile SingularAttribute<Zone, EnforcementMode> enforcementMode;
	
	/** `true` if this is the default zone of an area and cannot be changed or deleted */
	public static volatile SingularAttribute<Zone, Boolean> isDefaultZone;

	/** The PDMs assigned to this zone */
	public static volatile ListAttribute<Zone, Pdm> pdms;

	/** The {@link Area} owning this zone */
	public static volatile SingularAttribute<Zone, Area> area;
}
