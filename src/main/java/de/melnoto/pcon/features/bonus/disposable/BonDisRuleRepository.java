/*
 * Spring Data JPA repository for disposable bonus rules. It looks up unused codes within a zone,
 * with or without the validity check, and pages a zone's rules for the management list.
 */
package de.melnoto.pcon.features.bonus.disposable;

import de.melnoto.pcon.model.zone.Zone;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

interface BonDisRuleRepository extends JpaRepository<BonDisRuleEntity, Integer> {
  
  /**
   * Matches only unused codes whose window contains the current time, both bounds inclusive. A
   * code valid until now still matches.
   */
  @Query("FROM #{#entityName} WHERE code = ?1 AND zone = ?2 AND consumer IS NULL AND validFrom <= offset_datetime() AND validTo >= offset_datetime()")
  public Optional<BonDisRuleEntity> findValidBonusByCode(String code, Zone zone);
  
  /**
   * Ignores the validity window and only requires the code to be unused in the zone.
   */
  @Transactional
  @Query("FROM #{#entityName} WHERE code = ?1 AND zone = ?2 AND consumer IS NULL")
  public Optional<BonDisRuleEntity> findBonusByCode(String code, Zone zone);

  public Page<BonDisRuleEntity> findByZone(Zone zone, Pageable pgb);
  
  /**
   * Case-insensitive substring match on the code, paged and sorted by the given Pageable.
   */
  public Page<BonDisRuleEntity> findByZoneAndCodeContainingIgnoreCase(Zone zone, String search, Pageable pgb);
}
