/*
 * Spring Data repository for counting rules, whose zone-scoped finders back the service's access
 * and name-uniqueness checks.
 */
package de.melnoto.pcon.features.bonus.counter1;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.Tuple;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

interface BonCounter1RuleRepository extends CrudRepository<BonCounter1RuleEntity, Integer> {

    Optional<BonCounter1RuleEntity> findByIdAndZone(Integer id, Zone zone);

    Optional<BonCounter1RuleEntity> findByNameAndZone(String name, Zone zone);

    /**
     * Ignores the rule with the given id, so keeping a rule's own name on update is not a
     * conflict.
     */
    Optional<BonCounter1RuleEntity> findByNameAndZoneAndIdNot(String name, Zone zone, Integer id);

    /**
     * Gives one tuple per rule of the zone: the rule and its value on that date, null when no row
     * exists.
     */
    @Query(value = "SELECT r, (SELECT current FROM BonCounter1UsageEntity WHERE rule = r AND date = ?2) FROM #{#entityName} r WHERE r.zone = ?1")
    List<Tuple> findAllByZoneWithUsageByDate(Zone zone, LocalDate date);

}
