/*
 * Reads a PDM's status messages newer than a given PDM time: the latest ten, a pageable slice with
 * its message config fetched (optionally essential-only), or the newest message of one message
 * number.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.StatusMessage;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface StatusMessageRepository extends CrudRepository<StatusMessage, Long> {

    /**
     * Top10 with descending id gives the ten most recently stored messages after the time.
     */
    List<StatusMessage> findTop10ByPdmAndPdmTimeAfterOrderByIdDesc(Pdm pdm, OffsetDateTime pdmTime);

    /**
     * JOIN FETCH loads the message config in the same query; the comparison is strictly greater,
     * so a message at exactly pdmTime is excluded.
     */
    @Query("FROM StatusMessage sm JOIN FETCH sm.messageConfig "
            + "WHERE sm.pdm = ?1 AND sm.pdmTime > ?2")
    Slice<StatusMessage> sliceByPdmWithConfig(Pdm pdm, OffsetDateTime pdmTime, Pageable pageable);

    @Query("FROM StatusMessage sm JOIN FETCH sm.messageConfig mc "
            + "WHERE mc.essential = true AND sm.pdm = ?1 AND sm.pdmTime > ?2")
    Slice<StatusMessage> sliceByPdmWithConfigEssentialOnly(
            Pdm pdm, OffsetDateTime pdmTime, Pageable pageable);

    Optional<StatusMessage> findTop1ByPdmAndMessageConfigNumberAndPdmTimeAfterOrderByIdDesc(
            Pdm pdm, Short messageConfigNumber, OffsetDateTime pdmTime);
}
