/*
 * Holds the persistence steps of the license plate clean-up: finding areas with a retention
 * period, blanking plates in a time window, and keeping each area's last clean-up end in a
 * GDPR_EVICTION JSON row of control.cache_permanent, matched by the area id as text.
 */
package de.melnoto.pcon.core.gdpr;

import de.melnoto.pcon.model.Area;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Implements repository for the GDPR handling and its persistence handling.
 */
interface GdprRepository extends Repository<Area, Integer> {

  /**
   * The window is half-open, from inclusive and to exclusive, so runs that share a boundary
   * neither skip nor repeat rows; plates that are already blank are excluded, so the returned
   * count is only the plates actually cleared.
   */
  @Query(value = "UPDATE PaymentTransaction SET lpn = null WHERE id.pdm.zone.area = :area AND id.pdmTime >= :from AND id.pdmTime < :to AND lpn IS NOT NULL")
  @Modifying
  int deleteLicensePlatesBetweeen(@Param("area") Area area, @Param("from") OffsetDateTime cleanupStart,
      @Param("to") OffsetDateTime cleanupEnd);

  @Query(value = "FROM Area WHERE cleanLpnAfterDays IS NOT NULL")
  List<Area> listCleanableAreas();

  @Query(value = "SELECT \"value\"->>'lpnCleanup' FROM control.cache_permanent WHERE \"type\" = 'GDPR_EVICTION' AND \"value\"->>'area' = ?#{[0].getId().toString()}", nativeQuery = true)
  Optional<String> findLastCleanupForArea(Area area);

  /**
   * Stores the end via OffsetDateTime.toString(), the ISO form that OffsetDateTime.parse reads
   * back; nothing is updated if the area's row is missing.
   */
  @Modifying
  @Query(value = "UPDATE control.cache_permanent SET \"value\" = \"value\" || jsonb_build_object('lpnCleanup', ?#{[1].toString()}) WHERE \"type\" = 'GDPR_EVICTION' AND value->>'area' = ?#{[0].getId().toString()}", nativeQuery = true)
  void updateLastCleanup(Area area, OffsetDateTime cleanupEnd);

  /**
   * The id is stored as a JSON number, whose ->> text, e.g. "7" for 7, matches the
   * getId().toString() comparisons in the other queries.
   */
  @Modifying
  @Query(value = "INSERT INTO control.cache_permanent(\"type\", \"value\") VALUES('GDPR_EVICTION',jsonb_build_object('area', ?1))", nativeQuery = true)
  void insertDefaultGdprContent(Integer areaId);

  @Query(value = "SELECT count(*) FROM control.cache_permanent WHERE \"type\" = 'GDPR_EVICTION' AND \"value\"->>'area' = ?#{[0].getId().toString()}", nativeQuery = true)
  int countGdprDataForArea(Area area);

}
