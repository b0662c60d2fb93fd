package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.model.zone.Zone;

import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * Repository for {@link BonIdRuleEntity}.
 */
interface BonIdRuleRepository
		extends CrudRepository<BonIdRuleEntity, Integer> {

	/**
	 * Walks type.zone and type.name. Optional allows at most one rule per key, zone and type name,
	 * and more matches make the call throw.
	 */
	Optional<BonIdRuleEntity> findByKeyAndTypeZoneAndTypeName(String key, Zone zone, String typeName);
	
	/**
	 * Delete all entries relating to the given bonus
	 * 
	 * @param type bonus type to delete entries from
	 * @return number of deleted entries
	 */
	@Modifying
	@Query("DELETE FROM #{#entityName} WHERE type=?1")
	int deleteByType(BonIdTypeEntity type);

	/**
	 * Bonus usage reset
	 * 
	 * @param type bonus type whose usage is reset
	 * @return number of updated entries
	 */
	@Modifying
	@Query("UPDATE #{#entityName} SET usedTimes=0  WHERE type=?1 ")
	int resetUsedCount(BonIdTypeEntity type);

}
