/*
 * Spring Data repository for rules. It offers lookups by plate and zone, paged and streamed
 * listings per zone, and deletes either per zone or by expiry.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.QueryHint;

import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;

interface BonMt2RuleRepository extends JpaRepository<BonMt2RuleEntity, Integer> {

    /**
     * Returns empty when the plate has no rule in that zone. The unique constraint on plate and
     * zone used by the upsert allows at most one.
     */
    Optional<BonMt2RuleEntity> findByLpnAndZone(String lpn, Zone zone);

    /**
     * Native SQL that removes rules whose validTo plus the tolerance days lies before the
     * database's now(). For example, tolerance 3 keeps a rule for three days after its end.
     * Returns the number of deleted rows.
     */
    @Modifying
    @Query(nativeQuery = true, value = "DELETE FROM control.bonus_lpn_mt2_rule WHERE (valid_to + cast(expiry_tolerance || ' days' as interval)) < now()")
    int deleteExpiredEntries();

    /**
     * Loads 10000 rows per fetch while streaming. As with any Spring Data stream, it needs an open
     * transaction and should be closed after use.
     */
    @QueryHints(@QueryHint(name = org.hibernate.jpa.HibernateHints.HINT_FETCH_SIZE, value = "10000"))
    Stream<BonMt2RuleEntity> streamByZoneOrderByLpn(Zone zone);

    Page<BonMt2RuleEntity> findByZone(Zone pdmZone, Pageable pageable);

    Page<BonMt2RuleEntity> findByZoneOrderByLpn(Zone pdmZone, Pageable pageable);

    @Modifying
    void deleteByZone(Zone zone);

    int countByZone(Zone zone);

    Optional<BonMt2RuleEntity> findByZoneAndId(Zone zone, int id);
}
