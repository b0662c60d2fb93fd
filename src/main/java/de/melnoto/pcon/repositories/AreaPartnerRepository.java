/*
 * Spring Data queries for the partners configured on an area, looked up by area, by partner type,
 * or by both together.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaPartner;
import de.melnoto.pcon.model.AreaPartnerType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * Derived finders come from method names. The delete is a bulk JPQL statement.
 */
public interface AreaPartnerRepository extends CrudRepository<AreaPartner, Integer> {
	
	/**
	 * Expects at most one partner per area and type. A second match makes the call fail instead of
	 * returning either one.
	 */
	Optional<AreaPartner> findByAreaAndType(Area area, AreaPartnerType type);
	
	List<AreaPartner> findByType(AreaPartnerType type);
	
	List<AreaPartner> findByArea(Area area);

	/**
	 * Returns the number of deleted rows. As a bulk delete it skips entity callbacks and leaves
	 * already loaded AreaPartner instances in the persistence context as they were.
	 */
	@Modifying
	@Query("DELETE FROM AreaPartner e WHERE e.area = ?1 AND e.type = ?2")
	int deleteByAreaAndType(Area area, AreaPartnerType type);
}
