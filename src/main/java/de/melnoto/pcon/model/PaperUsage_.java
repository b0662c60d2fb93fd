/*
 * Typed JPA metamodel for PaperUsage, giving criteria queries checked references to its four
 * attributes once the provider has set the static fields.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(PaperUsage.class)
public abstract class PaperUsage_ {

	public static final String ID = "id";
	public static final String PDM = "pdm";
	/**
	 * pdmTime is the attribute name; the entity stores it in the column period.
	 */
	public static final String PDM_TIME = "pdmTime";
	public static final String USED = "used";

	public static volatile EntityType<PaperUsage> class_;

	public static volatile SingularAttribute<PaperUsage, Integer> id;
	public static volatile SingularAttribute<PaperUsage, Pdm> pdm;
	public static volatile SingularAttribute<PaperUsage, OffsetDateTime> pdmTime;
	public static volatile SingularAttribute<PaperUsage, Float> used;

}
