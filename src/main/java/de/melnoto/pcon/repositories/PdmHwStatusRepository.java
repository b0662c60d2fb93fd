/*
 * Reads PDM hardware status, either for one PDM or for all PDMs in an area.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmHwStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Access to PDM status information. */
public interface PdmHwStatusRepository extends JpaRepository<PdmHwStatus, Integer> {

	/**
	 * Empty if the PDM has no status row. More than one row fails.
	 */
	Optional<PdmHwStatus> findByPdm(Pdm pdm);

	/**
	 * The property path navigates pdm.zone.area.
	 */
	List<PdmHwStatus> findByPdmZoneArea(Area area);
}
