package de.melnoto.pcon.features.bonus.multi_tariff_3;

import de.melnoto.pcon.model.zone.Zone;

import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * <p>
 * {@link CrudRepository} for {@link BonMt3RuleEntity}.
 */
interface BonMt3Repository extends CrudRepository<BonMt3RuleEntity, Integer> {

  /**
   * @param psn  used for lookup
   * @param zone used for lookup
   * @return tariff rule {@link Optional} for given PSN and {@link Zone} or empty, if no
   * maching rule could be found
   */
  Optional<BonMt3RuleEntity> findByPsnAndZone(Integer psn, Zone zone);

  /**
   * @param zone used for lookup
   * @return number of deleted rules within the given {@link Zone}
   */
  @Modifying
  @Query("DELETE #{#entityName} r WHERE r.zone = ?1")
  int deleteByZone(Zone zone);

}
