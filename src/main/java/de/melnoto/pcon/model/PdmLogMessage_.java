/*
 * JPA static metamodel for PdmLogMessage, giving criteria queries typed handles to a log entry's
 * pdm, catalog entry, level and text.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(PdmLogMessage.class)
public abstract class PdmLogMessage_ {

	public static final String ID = "id";
	public static final String PDM = "pdm";
	public static final String PDM_TIME = "pdmTime";
	public static final String SERVER_TIME = "serverTime";
	public static final String LEVEL = "level";
	public static final String CATALOG = "catalog";
	public static final String TEXT = "text";

	public static volatile EntityType<PdmLogMessage> class_;

	public static volatile SingularAttribute<PdmLogMessage, Integer> id;
	public static volatile SingularAttribute<PdmLogMessage, Pdm> pdm;
	/**
	 * pdmTime and serverTime are separate attributes of the same type, so a time-range filter must
	 * choose one explicitly.
	 */
	public static volatile SingularAttribute<PdmLogMessage, OffsetDateTime> pdmTime;
	public static volatile SingularAttribute<PdmLogMessage, OffsetDateTime> serverTime;
	/**
	 * level and the catalog's id are Short, so values compared against them in criteria must be
	 * Short.
	 */
	public static volatile SingularAttribute<PdmLogMessage, Short> level;
	public static volatile SingularAttribute<PdmLogMessage, PdmLogCatalog> catalog;
	public static volatile SingularAttribute<PdmLogMessage, String> text;

}
