/*
 * JPA static metamodel for BonIdTypeEntity: the string constants name each persistent attribute,
 * and the persistence provider fills the volatile static fields at startup so criteria queries can
 * refer to attributes with checked types. The names must match the entity's fields; definition is
 * the list of rules that the repository's key query joins.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(BonIdTypeEntity.class)
public abstract class BonIdTypeEntity_ {

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String MODE = "mode";
	public static final String MAX_ISSUES = "maxIssues";
	public static final String CRON_RESET_PATTERN = "cronResetPattern";
	public static final String NEXT_RESET = "nextReset";
	public static final String DEFINITION = "definition";
	public static final String ZONE = "zone";

	/**
	 * Null until the persistence unit is initialised, so it is read only after startup.
	 */
	public static volatile EntityType<BonIdTypeEntity> class_;

	public static volatile SingularAttribute<BonIdTypeEntity, Integer> id;
	public static volatile SingularAttribute<BonIdTypeEntity, String> name;
	public static volatile SingularAttribute<BonIdTypeEntity, String> description;

	public static volatile SingularAttribute<BonIdTypeEntity, BonIdTariffIdMode> mode;

	public static volatile SingularAttribute<BonIdTypeEntity, Integer> maxIssues;

	public static volatile SingularAttribute<BonIdTypeEntity, String> cronResetPattern;
	public static volatile SingularAttribute<BonIdTypeEntity, OffsetDateTime> nextReset;

	public static volatile ListAttribute<BonIdTypeEntity, BonIdRuleEntity> definition;

	public static volatile SingularAttribute<BonIdTypeEntity, Zone> zone;
}
