/*
 * Spring Data repository whose derived queries count, look up by lpn, and delete the exceptions of
 * one config; deleteByBonus returns the number removed.
 */
package de.melnoto.pcon.features.bonus.basic_1;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

interface BonBasic1ExceptionRepository
		extends CrudRepository<BonBasic1ExceptionEntity, Integer> {

	int countByBonus(BonBasic1ConfigEntity bonus);

	Optional<BonBasic1ExceptionEntity> findByLpnAndBonus(String lpn,
			BonBasic1ConfigEntity bonus);

	int deleteByBonus(BonBasic1ConfigEntity bonus);
}
