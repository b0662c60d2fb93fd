/*
 * Holds three read queries over payments for given PDMs in the half-open window from inclusive to
 * exclusive. Two of them stream payment entities filtered by reason and type. One of those also
 * requires a park end time. The third counts purchases per ISO year, ISO week, hour and PDM.
 * Spring Data stream results have to be consumed inside an open transaction and closed after use.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.QueryHint;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

public interface PaymentReportRepository extends Repository<PaymentTransaction, PaymentTransactionId> {

    /**
     * The fetch-size hint makes Hibernate pull rows from JDBC in batches of 10000 while the stream
     * is read, instead of materialising the whole result.
     */
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.fetchSize", value = "10000"),
    })
    @Query("""
            FROM #{#entityName} p
            where
                   p.id.pdm IN (:pdms)
               AND p.paymentReason IN (:reasons)
               AND p.paymentType   IN (:types)
               AND p.id.pdmTime >= :from
               AND p.id.pdmTime < :to""")
    Stream<PaymentTransaction> streamPaymentsForAmountReport(
            @Param("pdms") Collection<Pdm> pdms,
            @Param("from") OffsetDateTime from, @Param("to") OffsetDateTime to,
            @Param("reasons") Collection<PaymentReason> reasons,
            @Param("types") Collection<PaymentType> types);

    /**
     * Same filter as the amount query, plus a required park end time, so a duration between PDM
     * time and park end can be computed for every returned payment.
     */
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.fetchSize", value = "10000"),
    })
    @Query("""
            FROM #{#entityName} p
            where
                   p.id.pdm IN (:pdms)
               AND p.paymentReason IN (:reasons)
               AND p.paymentType   IN (:types)
               AND p.id.pdmTime >= :from
               AND p.id.pdmTime < :to
               AND p.parkEndTime IS NOT NULL""")
    Stream<PaymentTransaction> streamPaymentsForDurationReport(
            @Param("pdms") Collection<Pdm> pdms,
            @Param("from") OffsetDateTime from, @Param("to") OffsetDateTime to,
            @Param("reasons") Collection<PaymentReason> reasons,
            @Param("types") Collection<PaymentType> types);

    /**
     * The sql() fragment extracts the ISO week-numbering year, which pairs consistently with the
     * WEEK extract. A late-December day that falls in week 1 is therefore grouped under the
     * following year. GROUP BY and ORDER BY repeat the select expressions, so each result is one
     * (year, week, hour, PDM) bucket, ordered chronologically and then by PDM.
     */
    @Query("""
            SELECT
            sql('extract(isoyear from ?)::integer', p.id.pdmTime) AS calYear,
            EXTRACT(WEEK FROM p.id.pdmTime) AS calWeek,
            EXTRACT(HOUR FROM p.id.pdmTime) AS calHour,
            p.id.pdm.id AS pdmId,
            COUNT (*) AS ticCount
            FROM #{#entityName} p
            WHERE
            p.id.pdm IN (:pdms)
            AND
            p.id.pdmTime >= :from
            AND
            p.id.pdmTime < :to
            AND
            p.paymentReason = :prPurchase
            GROUP BY sql('extract(isoyear from ?)::integer', p.id.pdmTime), EXTRACT(WEEK FROM p.id.pdmTime), EXTRACT(HOUR FROM p.id.pdmTime), p.id.pdm
            ORDER BY sql('extract(isoyear from ?)::integer', p.id.pdmTime), EXTRACT(WEEK FROM p.id.pdmTime), EXTRACT(HOUR FROM p.id.pdmTime), p.id.pdm""")
    List<SalesByPdmDto> ticketSalePerPdm(@Param("pdms") Collection<Pdm> pdms,
                                         @Param("from") OffsetDateTime from, @Param("to") OffsetDateTime to,
                                         @Param("prPurchase") PaymentReason prPurchase);

}
