/*
 * Spring Data repository behind the status message export. It offers keyset paging over all
 * messages, keyset paging over essential ones only, and a search for the first message after an
 * instant.
 */
package de.melnoto.pcon.api.remote_data_acces;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.StatusMessage;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

interface ExportApiStatusRepository extends Repository<StatusMessage, Long> {

    Optional<StatusMessage> findTop1ByPdmInAndPdmTimeAfterOrderByPdmTimeAsc(Collection<Pdm> pdms, OffsetDateTime pdmTime);

    Slice<StatusMessage> findByPdmInAndIdGreaterThanOrderById(Collection<Pdm> pdms, long id, Pageable pageable);

    /**
     * The inner JOIN FETCH also drops messages without a message config, and it loads the config
     * in the same query.
     */
    @Query("""
            FROM StatusMessage sm
            JOIN FETCH sm.messageConfig mc
            WHERE mc.essential = true AND sm.pdm IN (?1) AND sm.id > ?2
            ORDER BY sm.id""")
    Slice<StatusMessage> findByPdmInAndIdGreaterThanOrderByIdEssentialOnly(Collection<Pdm> pdms, long id, Pageable pageable);
}
