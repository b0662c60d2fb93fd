/*
 * JPA static metamodel for AreaParner, giving type-checked attribute references for Criteria
 * queries; the persistence provider fills these volatile fields at startup, so they are null
 * before then.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AreaParner.class)
public abstract class AreaParner_ {

	public static volatile SingularAttribute<AreaParner, Area> area;
	public static volatile SingularAttribute<AreaParner, Integer> id;
	public static volatile SingularAttribute<AreaParner, AreaPartnerType> type;
	public static volatile EntityType<AreaParner> class_;
	public static volatile SingularAttribute<AreaParner, String> config;

	/**
	 * String names of the same attributes, usable even before the metamodel is populated.
	 */
	public static final String AREA = "area";
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String CONFIG = "config";

}
