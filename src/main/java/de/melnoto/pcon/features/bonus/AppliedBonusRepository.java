/*
 * Spring Data repository for AppliedBonus that adds four JPQL queries to plain CRUD. Each query
 * filters by bonus kind and by payment time strictly after a cutoff, then narrows by area or zone.
 * The list queries use JOIN FETCH so the matched payment or bonus data arrives in the same select;
 * the last query only aggregates.
 */
package de.melnoto.pcon.features.bonus;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.Tuple;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface AppliedBonusRepository
    extends CrudRepository<AppliedBonus, Integer> {

  /**
   * Starts from PaymentTransaction and fetches its bonus, so it returns payments rather than
   * bonuses; unlike the other queries it also filters on lpn and compares the zone's area, not the
   * zone itself.
   */
  @Query("""
      FROM PaymentTransaction p
      JOIN FETCH p.bonus b
      WHERE
        b.kind = :kind
        AND b.payment.lpn = :lpn
        AND b.payment.id.pdmTime > :after
        AND b.payment.id.pdm.zone.area = :area""")
  List<PaymentTransaction> findUsedBonuses(
      @Param("kind") AppliedBonusKind kind,
      @Param("lpn") String lpn,
      @Param("after") OffsetDateTime after,
      @Param("area") Area area);

  /**
   * Despite the method name, it matches on the payment's zone, not an area; payments at exactly
   * the cutoff are excluded.
   */
  @Query("""
      FROM AppliedBonus b
      JOIN FETCH b.payment
      WHERE
        b.kind = :kind
        AND b.payment.id.pdmTime > :after
        AND b.payment.id.pdm.zone = :zone""")
  List<AppliedBonus> findAllByKindAndAreaAfter(
      @Param("kind") AppliedBonusKind kind,
      @Param("after") OffsetDateTime after,
      @Param("zone") Zone zone);

  /**
   * Adds parkEndTime > now, so only bonuses whose payment still runs at the caller-supplied
   * instant are returned.
   */
  @Query("""
      FROM AppliedBonus b
      JOIN FETCH b.payment
      WHERE
        b.kind = :kind
        AND b.payment.id.pdmTime > :after
        AND b.payment.parkEndTime > :now
        AND b.payment.id.pdm.zone = :zone""")
  List<AppliedBonus> findActiveByKindAndAreaAfter(
      @Param("kind") AppliedBonusKind kind,
      @Param("after") OffsetDateTime after,
      @Param("now") OffsetDateTime now,
      @Param("zone") Zone zone);

  /**
   * Returns one Tuple read by the aliases cnt and dur; COALESCE makes dur 0 instead of null when
   * nothing matches, so an empty result reads as cnt 0 and dur 0.
   */
  @Query("""
      SELECT COUNT(ab) AS cnt, COALESCE (SUM(ab.duration), 0) as dur
      FROM AppliedBonus ab
      WHERE
        ab.kind = :kind
        AND ab.payment.id.pdmTime > :after
        AND ab.payment.id.pdm.zone = :zone""")
  Tuple sumarizeUsedBonuses(
      @Param("kind") AppliedBonusKind kind,
      @Param("after") OffsetDateTime after,
      @Param("zone") Zone zone);
}
