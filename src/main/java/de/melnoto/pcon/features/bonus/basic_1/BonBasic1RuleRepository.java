/*
 * A Spring Data CRUD repository for rule entities keyed by Integer id.
 */
package de.melnoto.pcon.features.bonus.basic_1;

import org.springframework.data.repository.CrudRepository;

interface BonBasic1RuleRepository extends CrudRepository<BonBasic1RuleEntity, Integer> {
	
}
