package de.melnoto.pcon.core.open_messages;

import de.melnoto.pcon.model.PdmStatus;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Tuple;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for retrieving list of open messages.
 */
@Repository
public class OpenMessagesRepo {

    /**
     * Injected per-transaction entity manager; each method runs in its own transaction.
     */
    @PersistenceContext()
    private EntityManager entityManager;

    /**
     * Each tuple holds the status, its message config and the user override, in that order; the
     * override is null when none matches the zone's area. Statuses with no message config are left
     * out by the inner join.
     */
    @Transactional
    public List<Tuple> listOpenMessageTupples(Collection<Integer> pdmIds) {
        // Fetch joins load message, PDM and zone in this query, so callers can read them after the
        // transaction closes.
        return entityManager.createQuery("""
            SELECT s, mcd, mcu FROM PdmStatus s JOIN FETCH s.statusMessage JOIN FETCH s.pdm p JOIN FETCH p.zone z JOIN s.messageConfig mcd LEFT JOIN MessageConfigUser mcu ON mcu.number = mcd.number AND mcu.area = z.area WHERE p.id IN (:pdmIds)
            """, Tuple.class)
                .setParameter("pdmIds", pdmIds)
                .getResultList();
    }

    /**
     * There is no ORDER BY, so if several rows match, any one of them may be returned.
     */
    @Transactional
    public Optional<PdmStatus> findOpenMessage(int pdmId, int msgNr) {
        var statusees = entityManager.createQuery("""
                SELECT s
                FROM PdmStatus s
                JOIN s.pdm p
                JOIN s.messageConfig mcd
                LEFT JOIN MessageConfigUser mcu ON mcu.number = mcd.number AND mcu.area = p.area
                WHERE p.id = :pdmId AND mcd.number = :msgNr
                """, PdmStatus.class)
                .setParameter("pdmId", pdmId)
                .setParameter("msgNr", msgNr)
                .setMaxResults(1)
                .getResultList();
        return (statusees.isEmpty()) ? Optional.empty() : Optional.of(statusees.get(0));
    }

    @Transactional
    public void deleteOpenMessage(PdmStatus ps) {
        // The entity must be managed, and JPA rejects detached instances.
        entityManager.remove(ps);
    }

}
