package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.zone.Zone;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for getting zone data.
 */
public interface ZoneRepository extends JpaRepository<Zone, Integer> {

    /**
     * Overrides findById so that the area is loaded together with the zone.
     */
    @EntityGraph(attributePaths = "area")
    @Override
    Optional<Zone> findById(Integer id);

    /**
     * Unlike findByAreaId, this declares no fetch join on area.
     */
    List<Zone> findByAreaIn(Collection<Area> area);

    /**
     * This query allows to pass area ids instead of area entities.
     *
     * @param areaIds list of areas
     * @return matching zones
     * @see #findByAreaIn(Collection) 
     */
    @Query("FROM #{#entityName} z JOIN FETCH z.area a WHERE a.id IN (?1)")
    List<Zone> findByAreaId(Collection<Integer> areaIds);
}
