/*
 * Defines the three JPQL queries behind the dashboard charts, all over payment transactions
 * filtered by payment reason and by either PDMs or areas. Spring Data replaces #{#entityName} with
 * the repository's entity, PaymentTransaction. The database computes the date parts, so they
 * depend on the session time zone, which the controller sets before calling.
 */
package de.melnoto.pcon.ui.controllers.dashboard;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.Pdm;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

/*
 * Repository for the chart data of the dashboard.
 */
interface DashboardRepository extends ListPagingAndSortingRepository<PaymentTransaction, PaymentTransactionId> {

    /**
     * Returns one row per local day and currency with the summed amount. The aliases year, month,
     * day, currency and revenue map the row onto the RevenueByDayDto interface projection. The
     * range includes from and excludes to.
     */
    @Query("""
            SELECT
              year(pt.id.pdmTime) AS year,
              month(pt.id.pdmTime) AS month,
              day(pt.id.pdmTime) AS day,
              pt.currency AS currency,
              sum(pt.amount) AS revenue
            FROM #{#entityName} pt
            WHERE
              pt.id.pdmTime >= :from AND pt.id.pdmTime < :to
            AND
              pt.id.pdm in (:pdms)
            AND
              paymentReason in (:paymentReasons)
            GROUP BY year, month, day, currency
            ORDER BY year, month, day, currency""")
    List<RevenueByDayDto> fetchRevenueForPdmsByDay(@Param("pdms") Collection<Pdm> pdms, @Param("from") OffsetDateTime from,
                                                   @Param("to") OffsetDateTime to, @Param("paymentReasons") List<PaymentReason> paymentReasons);

    /**
     * Builds one PaymentCountByHourDto per hour of day and currency through the constructor
     * expression, whose argument order must match the record's components. Only an exclusive lower
     * bound applies.
     */
    @Query("""
            SELECT new de.melnoto.pcon.ui.controllers.dashboard.PaymentCountByHourDto (
              EXTRACT(HOUR FROM pt.id.pdmTime) AS hour, COUNT(*) AS count, pt.currency AS currency
            )
            FROM #{#entityName} pt
            WHERE
            pt.id.pdmTime > :from
            AND pt.paymentReason in (:paymentReasons)
            AND pt.id.pdm.zone.area in (:areas)
            GROUP BY hour, pt.currency
            ORDER BY hour, pt.currency""")
    List<PaymentCountByHourDto> fetchSaleCountsByHour(@Param("areas") Collection<Area> areas, @Param("from") OffsetDateTime from,
                                                      @Param("paymentReasons") List<PaymentReason> paymentReasons);

    /**
     * Groups transactions per PDM and orders the PDMs by summed amount, highest first, and the
     * Pageable sets how many are returned. Both time bounds are exclusive here.
     */
    @Query("""
            SELECT pdm
            FROM #{#entityName} pt
            JOIN pt.id.pdm as pdm
            WHERE pdm.zone.area in (:areas)
            AND pt.id.pdmTime > :from AND pt.id.pdmTime < :to
            AND pt.paymentReason in (:paymentReasons)
            GROUP BY pdm
            ORDER BY SUM(pt.amount) DESC""")
    Slice<Pdm> findTopSellingPdm(@Param("areas") Collection<Area> areas, @Param("from") OffsetDateTime from,
                                 @Param("to") OffsetDateTime to, @Param("paymentReasons") Collection<PaymentReason> paymentReasons, Pageable pageable);

}
