/*
 * JPA static metamodel for the rule entity. It gives typed attributes for criteria queries, which
 * the persistence provider fills in at startup, plus string constants for the attribute names.
 */
package de.melnoto.pcon.features.bonus.card_id;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BonCardIdRuleEntity.class)
public abstract class BonCardIdRuleEntity_ {
	/**
	 * Named after the field cardNr, not after the getKey/setKey accessors.
	 */
	public static volatile SingularAttribute<BonCardIdRuleEntity, String> cardNr;
	public static volatile SingularAttribute<BonCardIdRuleEntity, String> tariff;
	public static volatile SingularAttribute<BonCardIdRuleEntity, Integer> id;
	public static volatile SingularAttribute<BonCardIdRuleEntity, BonCardIdTypeEntity> type;

	public static final String CARD_NR = "cardNr";
	public static final String TARIFF = "tariff";
	public static final String ID = "id";
	public static final String TYPE = "type";
}
