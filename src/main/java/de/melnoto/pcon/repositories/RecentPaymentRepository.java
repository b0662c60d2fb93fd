package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.RecentPayment;

import java.time.OffsetDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * trimQueue is a bulk JPQL delete that needs a transaction. It skips entity callbacks, and loaded
 * RecentPayment instances are not updated.
 */
public interface RecentPaymentRepository extends JpaRepository<RecentPayment, Long> {

    /**
     * Delete entries received before given time.
     * @param receivedBefore threshold
     * @return number of deleted entries
     */
    @Query("DELETE FROM #{#entityName} WHERE received < ?1")
    @Modifying
    Integer trimQueue(OffsetDateTime receivedBefore);
}
