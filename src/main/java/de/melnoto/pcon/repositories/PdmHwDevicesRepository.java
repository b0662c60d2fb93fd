/*
 * Queries PDM hardware devices. It groups updatable devices by target and model for one area or
 * for all areas, and finds a PDM from its number and the serial of its PDM device.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmHwDevice;

import jakarta.persistence.Tuple;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PdmHwDevicesRepository extends JpaRepository<PdmHwDevice, Integer> {

	/**
	 * Returns distinct (target, model) pairs of updatable devices that have a target. The aliases
	 * let callers read tuple.get("target") and tuple.get("model").
	 */
	@Query("SELECT target as target, model as model FROM #{#entityName} WHERE pdm.zone.area = ?1 AND updatable = true AND target IS NOT NULL GROUP BY target, model")
	List<Tuple> findDeviceGroups(Area area);

	/** Fetch device groups across all areas */
	@Query("SELECT target as target, model as model FROM #{#entityName} WHERE updatable = true AND target IS NOT NULL AND target NOT IN ('CONFIG') GROUP BY target, model")
	List<Tuple> findDeviceGroupsGlobal();

	/**
	 * The same filter as findDeviceGroups, but returns the device rows themselves.
	 */
	@Query("FROM #{#entityName} WHERE pdm.zone.area = ?1 AND updatable = true AND target IS NOT NULL")
	List<PdmHwDevice> findUpdatableDevicesInArea(Area area);

	List<PdmHwDevice> findByPdm(Pdm pdm);
	
	/**
	 * The cpuId argument is compared with serialNumber, and only devices whose target is PDM
	 * count.
	 */
	@Query("SELECT d.pdm FROM #{#entityName} d WHERE d.pdm.number = ?1 AND d.serialNumber = ?2 AND target = 'PDM'")
	Optional<Pdm> findPdmByNumberAndCpuId(int number, String cpuId);
}
