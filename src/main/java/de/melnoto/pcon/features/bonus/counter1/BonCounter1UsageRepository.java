/*
 * Spring Data repository for usage rows: finds a rule's row for one day and purges old rows.
 */
package de.melnoto.pcon.features.bonus.counter1;

import java.time.LocalDate;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

interface BonCounter1UsageRepository extends CrudRepository<BonCounter1UsageEntity, Integer> {

    Optional<BonCounter1UsageEntity> findByRuleAndDate(BonCounter1RuleEntity rule, LocalDate date);

    /**
     * Derived delete of rows dated strictly before the given date, returning the number removed.
     */
    int deleteByDateBefore(LocalDate date);

}
