/*
 * JPA static metamodel for BonMt3RuleEntity: the string constants name its four attributes for use
 * in queries, and the volatile fields are filled by the persistence provider once the metamodel is
 * initialised.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_3;

import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BonMt3RuleEntity.class) public abstract class BonMt3RuleEntity_ {
  public static final String ID = "id";

  public static final String PSN = "psn";

  public static final String TARIFF_INFO = "tariffInfo";

  public static final String ZONE = "zone";

  /**
   * Stays null until the provider populates the metamodel, so it must not be read during class
   * initialisation.
   */
  public static volatile EntityType<BonMt3RuleEntity> class_;

  public static volatile SingularAttribute<BonMt3RuleEntity, Integer> id;

  public static volatile SingularAttribute<BonMt3RuleEntity, Integer> psn;

  public static volatile SingularAttribute<BonMt3RuleEntity, TariffInfo> tariffInfo;

  public static volatile SingularAttribute<BonMt3RuleEntity, Zone> zone;

}
