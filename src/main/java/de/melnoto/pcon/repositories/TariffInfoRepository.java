/*
 * Loads tariff infos by a set of names or by the zone their PDMs belong to.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.TariffInfo;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface TariffInfoRepository extends CrudRepository<TariffInfo, Integer> {

    List<TariffInfo> findByNameIn(Collection<String> names);

    /**
     * Collects the tariff infos of every PDM in the zone; DISTINCT drops entries shared by several
     * PDMs.
     */
    @Query("SELECT DISTINCT tis FROM Pdm pdm JOIN pdm.tariffInfos tis WHERE pdm.zone.id = (?1)")
    List<TariffInfo> findAllInZone(int zoneId);
}
