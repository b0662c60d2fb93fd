/*
 * Data access for LPN multi-tariff-1 rules, which are looked up by plate within a zone and deleted
 * zone by zone.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_1;

import de.melnoto.pcon.model.zone.Zone;

import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

interface BonMt1Repository extends CrudRepository<BonMt1RuleEntity, Integer> {
    Optional<BonMt1RuleEntity> findByLpnAndZone(final String lpn, final Zone zone);
    
    /**
     * This bulk JPQL delete returns the number of removed rows without loading the entities first.
     */
    @Modifying
    @Query("DELETE #{#entityName} r WHERE r.zone = ?1")
    int deleteByZone(final Zone zone);
}
