/*
 * Static JPA metamodel for AreaPartner, with attribute names and provider-filled typed handles for
 * querying partners by type, configuration text and area.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AreaPartner.class)
public abstract class AreaPartner_ {

	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String CONFIG = "config";
	public static final String AREA = "area";

	public static volatile EntityType<AreaPartner> class_;
	public static volatile SingularAttribute<AreaPartner, Integer> id;
	/**
	 * Typed to AreaPartnerType, so Criteria filters compare against enum constants rather than
	 * strings.
	 */
	public static volatile SingularAttribute<AreaPartner, AreaPartnerType> type;	
	public static volatile SingularAttribute<AreaPartner, String> config;
	public static volatile SingularAttribute<AreaPartner, Area> area;
}
