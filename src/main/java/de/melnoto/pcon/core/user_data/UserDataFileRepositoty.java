/*
 * Spring Data repository for UserDataFileEntity, keyed by its Integer id, whose finder queries are
 * derived from the method names. unlinkDataObject runs PostgreSQL's lo_unlink on the large object
 * referenced by the data column of one row.
 */
package de.melnoto.pcon.core.user_data;

import de.melnoto.pcon.model.Pdm;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

interface UserDataFileRepositoty extends CrudRepository<UserDataFileEntity, Integer> {

	Optional<UserDataFileEntity> findByPdmAndGroupAndName(Pdm pdm, String group, String name);
	
	List<UserDataFileEntity> findByPdm(Pdm pdm);
	
	@Query(nativeQuery = true,
			value = "SELECT lo_unlink(f.data) FROM control.user_data_file f WHERE id = ?1")
	void unlinkDataObject(int id);
	
	/**
	 * Selects every transfer of the PDM in the given status.
	 */
	List<UserDataFileEntity> findByPdmAndTransferStatus(Pdm pdm, TransferStatus status);
}
