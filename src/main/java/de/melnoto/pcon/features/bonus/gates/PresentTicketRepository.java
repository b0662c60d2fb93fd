/*
 * Spring Data repository for present tickets in which every query is limited to one zone; the
 * method names define the queries.
 */
package de.melnoto.pcon.features.bonus.gates;

import de.melnoto.pcon.model.zone.Zone;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.repository.CrudRepository;

interface PresentTicketRepository extends CrudRepository<PresentTicketEntity, Integer> {
    List<PresentTicketEntity> findByZone(Zone zone);

    /**
     * Slice paging skips a total-count query; the newest arrival comes first, and tickets with the
     * same arrival are ordered by ticket number descending.
     */
    Slice<PresentTicketEntity> findByZoneOrderByArrivalDescTicketNumberDesc(final Zone zone,
                                                                            final Pageable pageable);

    Slice<PresentTicketEntity> findByZoneOrderByTicketNumber(final Zone zone,
                                                                            final Pageable pageable);

    int countByZone(final Zone zone);

    Optional<PresentTicketEntity> findByTicketNumberAndZone(String ticketNumber, Zone zone);
    
    /**
     * Returns the number of deleted rows, which is zero when no ticket matched.
     */
    @Modifying
    int deleteByTicketNumberAndZone(String ticketNumber, Zone zone);
}
