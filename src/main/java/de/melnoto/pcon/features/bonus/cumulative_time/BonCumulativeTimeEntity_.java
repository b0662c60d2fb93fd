/*
 * JPA static metamodel for the cumulative-time bonus configuration, giving typed attribute handles
 * and attribute-name constants for criteria queries and derived finders.
 */
package de.melnoto.pcon.features.bonus.cumulative_time;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BonCumulativeTimeEntity.class)
public abstract class BonCumulativeTimeEntity_ {
  /**
   * These names must match the entity's property names, or string-based queries built from them
   * fail.
   */
  public static final String ID = "id"; 
  public static final String ZONE = "zone"; 
  public static final String ENABLED = "enabled"; 
  public static final String RENEW_CRON = "renewCron";

  /**
   * The JPA provider fills these when the persistence unit starts, so they are null before that.
   */
  public static volatile EntityType<BonCumulativeTimeEntity> class_;
  public static volatile SingularAttribute<BonCumulativeTimeEntity, Integer> id;
  public static volatile SingularAttribute<BonCumulativeTimeEntity, Zone> zone;
  public static volatile SingularAttribute<BonCumulativeTimeEntity, Boolean> enabled;
  public static volatile SingularAttribute<BonCumulativeTimeEntity, String> renewCron;
}
