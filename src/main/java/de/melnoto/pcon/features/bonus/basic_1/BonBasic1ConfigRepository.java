/*
 * Spring Data repository for BonBasic1ConfigEntity, keyed by Integer id, that finds a config by
 * its zone or by a pdm in that zone.
 */
package de.melnoto.pcon.features.bonus.basic_1;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

interface BonBasic1ConfigRepository
		extends CrudRepository<BonBasic1ConfigEntity, Integer> {

	/**
	 * #{#entityName} resolves to the entity name; a pdm found in the zones of several configs
	 * makes this single-result lookup fail.
	 */
	@Query(value = "select b from #{#entityName} b "
			+ "where :pdm in elements(b.zone.pdms)")
	Optional<BonBasic1ConfigEntity> findBonusForPdm(@Param("pdm") Pdm pdm);

	Optional<BonBasic1ConfigEntity> findByZone(Zone zone);
}
