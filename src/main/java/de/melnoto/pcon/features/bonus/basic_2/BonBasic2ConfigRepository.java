/*
 * Spring Data repository for bonus configurations, finding one through a zone's PDM (enabled only)
 * or by zone regardless of state.
 */
package de.melnoto.pcon.features.bonus.basic_2;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

interface BonBasic2ConfigRepository extends CrudRepository<BonBasic2ConfigEntity, Integer> {

	Optional<BonBasic2ConfigEntity> findByZonePdmsAndEnabledTrue(Pdm pdm);

	Optional<BonBasic2ConfigEntity> findByZone(Zone zone);
}
