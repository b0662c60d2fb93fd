/*
 * Finds RTP sessions by name and removes sessions that no payment transaction refers to:
 * findOrphanedIds selects their ids and deleteByIdIn deletes them.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.RtpSession;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * Crud ops on RTP sessions.
 */
public interface RtpSessionRepository extends CrudRepository<RtpSession, Integer> {

    Optional<RtpSession> findByName(String name);

    /**
     * The LEFT JOIN with pt IS NULL keeps only sessions without any transaction.
     */
    @Query("SELECT rtp.id FROM RtpSession rtp "
            + "LEFT JOIN PaymentTransaction pt ON rtp.id = pt.rtpSession.id WHERE pt IS NULL")
    List<Integer> findOrphanedIds();

    int deleteByIdIn(Collection<Integer> ids);
}
