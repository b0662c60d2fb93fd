package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaCompany;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * CRUD access to area companies. By design there is at most one {@link AreaCompany} for each
 * {@link de.melnoto.pcon.model.Area}. Therefore PK is {@link de.melnoto.pcon.model.Area#id}.
 *
 * @see AreaCompany
 */
public interface AreaCompanyRepository extends JpaRepository<AreaCompany, Integer> {

	/**
	 * Convenience method to fetch company information given an area.
	 * <p>
	 * This is basically the same as {@link #findById(Object)}.
	 * 
	 * @param area The area in question.
	 * @return An {@link AreaCompany}, if given.
	 */
	default Optional<AreaCompany> findByArea(Area area) {
		// The area must be non-null. Its id must also be set, because findById rejects a null id
		// with an IllegalArgumentException.
		return findById(area.getId());
	}
}
