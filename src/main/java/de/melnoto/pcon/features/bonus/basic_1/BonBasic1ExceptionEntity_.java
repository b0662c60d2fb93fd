/*
 * JPA static metamodel for BonBasic1ExceptionEntity. The string constants name its attributes, and
 * the volatile static fields, filled in by the persistence provider at startup, give type-safe
 * handles for criteria queries, including the single-valued bonus link to BonBasic1ConfigEntity.
 */
package de.melnoto.pcon.features.bonus.basic_1;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Duration;

@StaticMetamodel(BonBasic1ExceptionEntity.class)
public abstract class BonBasic1ExceptionEntity_ {

	public static final String DURATION = "duration";
	public static final String BONUS = "bonus";
	public static final String ID = "id";
	public static final String LPN = "lpn";

	public static volatile SingularAttribute<BonBasic1ExceptionEntity, Duration> duration;
	public static volatile SingularAttribute<BonBasic1ExceptionEntity, BonBasic1ConfigEntity> bonus;
	public static volatile SingularAttribute<BonBasic1ExceptionEntity, Integer> id;
	public static volatile SingularAttribute<BonBasic1ExceptionEntity, String> lpn;
	public static volatile EntityType<BonBasic1ExceptionEntity> class_;

}
