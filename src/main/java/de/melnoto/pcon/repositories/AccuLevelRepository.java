/*
 * Spring Data CRUD access to AccuLevel entities, keyed by Long.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.AccuLevel;

import org.springframework.data.repository.CrudRepository;

public interface AccuLevelRepository extends CrudRepository<AccuLevel, Long> {

}
