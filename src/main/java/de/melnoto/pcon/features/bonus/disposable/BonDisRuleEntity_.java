/*
 * JPA static metamodel for disposable bonus rules. It gives attribute-name constants and typed
 * handles for criteria queries and Spring Data finders. The JPA provider fills the volatile fields
 * when the persistence unit starts, and they stay null before that. The names match the properties
 * the repository's JPQL filters on: code, zone, consumer, validFrom and validTo.
 */
package de.melnoto.pcon.features.bonus.disposable;

import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.OffsetDateTime;

@StaticMetamodel(BonDisRuleEntity.class)
public abstract class BonDisRuleEntity_ {
  public static final String ID = "id";
  public static final String CODE = "code";
  public static final String DURATION = "duration";
  public static final String DISCOUNT = "discount";
  public static final String TARIFF = "tariff";
  public static final String VALID_FROM = "validFrom";
  public static final String VALID_TO = "validTo";
  /**
   * The repository's queries treat a rule with a null consumer as not yet used.
   */
  public static final String CONSUMER = "consumer";
  public static final String CREATOR = "creator";
  public static final String CREATED = "created";
  public static final String ZONE = "zone";

  public static volatile EntityType<BonDisRuleEntity> class_;
  public static volatile SingularAttribute<BonDisRuleEntity, Integer> id;
  public static volatile SingularAttribute<BonDisRuleEntity, String> code;
  /**
   * Free parking time granted by the rule; the offer request sends it as whole minutes.
   */
  public static volatile SingularAttribute<BonDisRuleEntity, Duration> duration;
  /**
   * Monetary discount; the offer request scales it to minor units.
   */
  public static volatile SingularAttribute<BonDisRuleEntity, BigDecimal> discount;
  public static volatile SingularAttribute<BonDisRuleEntity, String> tariff;
  /**
   * Validity window bounds, compared inclusively with the current time in the repository.
   */
  public static volatile SingularAttribute<BonDisRuleEntity, OffsetDateTime> validFrom;
  public static volatile SingularAttribute<BonDisRuleEntity, OffsetDateTime> validTo;
  /**
   * Payment transaction that used the code; null while the code is unused.
   */
  public static volatile SingularAttribute<BonDisRuleEntity, PaymentTransaction> consumer;
  public static volatile SingularAttribute<BonDisRuleEntity, User> creator;
  public static volatile SingularAttribute<BonDisRuleEntity, OffsetDateTime> created;
  public static volatile SingularAttribute<BonDisRuleEntity, Zone> zone;
}
