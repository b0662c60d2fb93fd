/*
 * Typed JPA metamodel for PaperRole, read by criteria queries over paper role records; the
 * provider sets each volatile static field at startup, and the String constants give the same
 * names for string-based lookups.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(PaperRole.class)
public abstract class PaperRole_ {

	public static final String ID = "id";
	public static final String PDM = "pdm";
	/**
	 * Constants hold Java attribute names, not columns: IN_TIME is "inTime" while the entity maps
	 * it to time_in.
	 */
	public static final String IN_TIME = "inTime";
	public static final String OUT_TIME = "outTime";
	public static final String ROLE_LENGTH = "roleLength";
	public static final String USED_LENGTH = "usedLength";
	public static final String TICKETS = "tickets";

	public static volatile EntityType<PaperRole> class_;

	public static volatile SingularAttribute<PaperRole, Integer> id;
	public static volatile SingularAttribute<PaperRole, Pdm> pdm;
	public static volatile SingularAttribute<PaperRole, OffsetDateTime> inTime;
	public static volatile SingularAttribute<PaperRole, OffsetDateTime> outTime;
	/**
	 * Float boxes the entity's primitive float, since a generic type argument cannot be primitive.
	 */
	public static volatile SingularAttribute<PaperRole, Float> roleLength;
	public static volatile SingularAttribute<PaperRole, Float> usedLength;
	public static volatile SingularAttribute<PaperRole, Integer> tickets;

}
