/*
 * Static JPA metamodel for BonCardIdTypeEntity. Under @StaticMetamodel the JPA provider fills the
 * volatile attribute fields at startup, so criteria queries can refer to entity properties with
 * type checking. The string constants carry the same property names for APIs that take plain
 * names.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static JPA Metamodel.
 */
@StaticMetamodel(BonCardIdTypeEntity.class)
public abstract class BonCardIdTypeEntity_ {

	public static volatile SingularAttribute<BonCardIdTypeEntity, BonCardIdTariffIdMode> mode;
	public static volatile SingularAttribute<BonCardIdTypeEntity, Zone> zone;
	public static volatile SingularAttribute<BonCardIdTypeEntity, String> description;
	/**
	 * A ListAttribute, not a SingularAttribute, because definition maps a list of
	 * BonCardIdRuleEntity rather than a single value.
	 */
	public static volatile ListAttribute<BonCardIdTypeEntity, BonCardIdRuleEntity> definition;
	public static volatile SingularAttribute<BonCardIdTypeEntity, Integer> id;
	public static volatile SingularAttribute<BonCardIdTypeEntity, String> key;

	/**
	 * Each constant must equal the name of its attribute field above; renaming an entity property
	 * means changing both.
	 */
	public static final String MODE = "mode";
	public static final String ZONE = "zone";
	public static final String DESCRIPTION = "description";
	public static final String DEFINITION = "definition";
	public static final String ID = "id";
	public static final String KEY = "key";

}
