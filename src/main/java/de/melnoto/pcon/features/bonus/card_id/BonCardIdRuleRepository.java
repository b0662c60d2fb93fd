package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.model.zone.Zone;

import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * The finder's query is derived from the field names cardNr, type.zone and type.key. deleteByType
 * is a bulk JPQL delete that bypasses the persistence context, so rules already loaded are not
 * updated.
 */
interface BonCardIdRuleRepository extends CrudRepository<BonCardIdRuleEntity, Integer> {

	/**
	 * Finds bonus rule for PDM
	 *
	 * @param cardNr
	 *          user card number
	 * @param zone
	 *          zone of PDM
	 * @param typeKey
	 *          type key
	 * @return found bonus rule for PDM
	 */
	Optional<BonCardIdRuleEntity> findByCardNrAndTypeZoneAndTypeKey(String cardNr, Zone zone, String typeKey);

	/**
	 * Deletes all rules belonging to type
	 *
	 * @param bonusType
	 *          type to delete
	 * @return number of deleted rules
	 */
	@Modifying
	@Query("DELETE FROM #{#entityName} WHERE type=?1")
	int deleteByType(BonCardIdTypeEntity bonusType);

}
