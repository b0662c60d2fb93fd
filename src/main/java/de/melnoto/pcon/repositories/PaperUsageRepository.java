/*
 * Spring Data CRUD access to PaperUsage entities, keyed by Integer.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.PaperUsage;

import org.springframework.data.repository.CrudRepository;

public interface PaperUsageRepository extends CrudRepository<PaperUsage, Integer> {
	
}
