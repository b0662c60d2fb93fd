/*
 * CRUD access to paper roles plus two lookups that find a PDM's latest roll, either still open or
 * already closed.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.PaperRole;
import de.melnoto.pcon.model.Pdm;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

/** CRUD access to paper roles. */
public interface PaperRoleRepository extends CrudRepository<PaperRole, Integer> {
	
	/**
	 * Latest roll by inTime whose outTime is null, which is the roll still in the PDM. Empty if
	 * none.
	 */
	Optional<PaperRole> findTop1ByPdmAndOutTimeNullOrderByInTimeDesc(Pdm pdm);
	
	/**
	 * Latest roll by inTime that already has an outTime set.
	 */
	Optional<PaperRole> findTop1ByPdmAndOutTimeNotNullOrderByInTimeDesc(Pdm pdm);
	
}
