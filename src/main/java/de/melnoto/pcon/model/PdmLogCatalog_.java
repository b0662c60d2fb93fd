/*
 * JPA static metamodel for PdmLogCatalog, with a Short id and a title, for typed criteria queries.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PdmLogCatalog.class)
public abstract class PdmLogCatalog_ {

	public static final String ID = "id";
	public static final String TITLE = "title";

	public static volatile EntityType<PdmLogCatalog> class_;

	/**
	 * Short-typed, so values compared against it in criteria must be Short.
	 */
	public static volatile SingularAttribute<PdmLogCatalog, Short> id;
	public static volatile SingularAttribute<PdmLogCatalog, String> title;

}
