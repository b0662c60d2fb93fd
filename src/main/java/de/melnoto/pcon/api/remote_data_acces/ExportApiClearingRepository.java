/*
 * Spring Data repository for the clearing export. One derived query pages a user's clearings by
 * ascending id after a continuation token. The other finds the earliest clearing after a PDM time.
 */
package de.melnoto.pcon.api.remote_data_acces;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.clearing.Clearing;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.repository.Repository;

interface ExportApiClearingRepository extends Repository<Clearing, Long> {
    Slice<Clearing> findByPdmInAndIdGreaterThanOrderById(Collection<Pdm> pdms, long id, Pageable pageable);

    Optional<Clearing> findTop1ByPdmInAndPdmTimeAfterOrderByPdmTimeAsc(Collection<Pdm> pdms, OffsetDateTime pdmTime);
}
