/*
 * Spring Data repository for usage rows, with a derived count and a derived delete.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.model.zone.Zone;

import java.time.OffsetDateTime;

import org.springframework.data.repository.CrudRepository;

interface BonMt2UsageRepository extends CrudRepository<BonMt2UsageEntity, Integer> {

    /**
     * PdmZone resolves to the usage's pdm and then its zone, so uses at any PDM of the zone are
     * counted.
     */
    int countByLpnAndPdmZoneAndUsedBetween(String lpn, 
        Zone pdmZone, OffsetDateTime start, OffsetDateTime end);

    int deleteByUsedBefore(OffsetDateTime usedBefore);
}
