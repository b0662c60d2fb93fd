/*
 * Spring Data JPA repository for cumulative-time configurations. findByZone is empty when the zone
 * has no row.
 */
package de.melnoto.pcon.features.bonus.cumulative_time;

import de.melnoto.pcon.model.zone.Zone;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

interface BonCumulativeTimeRepository extends JpaRepository<BonCumulativeTimeEntity, Integer> {
  public Optional<BonCumulativeTimeEntity> findByZone(Zone zone);
}
