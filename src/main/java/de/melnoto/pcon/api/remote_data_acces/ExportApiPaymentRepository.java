/*
 * Spring Data repository behind the payment export. It pages RecentPayment rows by their own id
 * for given PDMs, and finds the first row whose payment has a PDM time after an instant.
 */
package de.melnoto.pcon.api.remote_data_acces;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.RecentPayment;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

interface ExportApiPaymentRepository extends PagingAndSortingRepository<RecentPayment, Long> {

    /**
     * The payment is fetched in the same query. The LEFT join keeps payments that have no tariff
     * info.
     */
    @Query("""
            FROM #{#entityName} pq
            JOIN FETCH pq.payment p
            LEFT JOIN FETCH p.tariffInfo
            WHERE pq.id > ?2 AND pq.payment.id.pdm IN (?1)
            ORDER BY pq.id""")
    Slice<RecentPayment> findNextPayments(Collection<Pdm> pdms, long id, Pageable pageable);

    /**
     * Ties on PDM time are broken by receive time, and LIMIT 1 returns at most that single
     * earliest row.
     */
    @Query("""
            FROM #{#entityName} pq
            JOIN FETCH pq.payment pt
            WHERE pt.id.pdmTime > ?2 AND pt.id.pdm IN (?1)
            ORDER BY pt.id.pdmTime, pq.received
            LIMIT 1""")
    Optional<RecentPayment> findTokenByDate(Collection<Pdm> pdms, OffsetDateTime pdmTime);
}
