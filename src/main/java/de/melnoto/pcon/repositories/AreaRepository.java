/*
 * Spring Data JPA CRUD and paging access to Area entities, keyed by Integer.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Area;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AreaRepository extends JpaRepository<Area, Integer> {

}
