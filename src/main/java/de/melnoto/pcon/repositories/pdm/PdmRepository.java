/*
 * Spring Data JPA repository for PDM entities keyed by an integer ID, with lookups by number,
 * area, zone and ID. The area queries join from the PDM through its zone to that zone's area. The
 * variants differ in what they load with the PDMs: the zone and area through a fetch join or a
 * named entity graph, or nothing.
 */
package de.melnoto.pcon.repositories.pdm;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PdmRepository extends JpaRepository<Pdm, Integer> {

  /**
   * Finds a PDM by its number within an area.
   * @param number PDM number
   * @param zoneAreaId area ID
   * @return PDM (if found)
   */
  @EntityGraph("Pdm.Zone.Area")
  Optional<Pdm> findByNumberAndZoneAreaId(int number, int zoneAreaId);

  /**
   * Matches PDMs whose zone belongs to any of the given area entities; zone and area stay
   * unfetched.
   */
  @Query("SELECT p FROM #{#entityName} p JOIN p.zone z JOIN z.area a WHERE a IN (:areas) ")
  List<Pdm> findByArea(@Param("areas") Collection<Area> areas);

  /**
   * Filters on area IDs instead of entities and fetch-joins zone and area, so both come back
   * loaded with each PDM.
   */
  @Query("SELECT p FROM #{#entityName} p JOIN FETCH p.zone z JOIN FETCH z.area a WHERE a.id IN (:areaIds) ")
  List<Pdm> findByAreaId(@Param("areaIds") Collection<Integer> areaIds);

  /**
   * Single-area variant; the positional parameter binds the area entity compared against the
   * zone's area.
   */
  @Query("SELECT p FROM #{#entityName} p JOIN p.zone z WHERE z.area = ?1 ")
  List<Pdm> findByArea(Area area);

  /**
   * Same filter as above, but the zone is fetch-joined so it is loaded with each PDM.
   */
  @Query("SELECT p FROM #{#entityName} p JOIN FETCH p.zone z WHERE z.area = ?1 ")
  List<Pdm> findByAreaFetchZone(Area area);

  List<Pdm> findByZone(Zone zone);

  /**
   * The named entity graph sets what is fetched along with the PDMs matched by ID.
   */
  @EntityGraph("Pdm.Devices+Area")
  @Query("FROM #{#entityName} WHERE id in (?1)")
  List<Pdm> findbyIdInPrefetchDevicesAndArea(Collection<Integer> pdmIds);

  /**
   * Loads zone and area with the PDM through the named graph.
   */
  @EntityGraph("Pdm.Zone.Area")
  Optional<Pdm> findById(int id);
}
