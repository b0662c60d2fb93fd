/*
 * Declares read-only aggregate queries over PaymentTransaction for the revenue reports. Each query
 * keeps the given PDMs, the half-open range [from, to) on pdmTime and the given payment reasons,
 * then sums amounts per grouping into projections named by the AS aliases. #{#entityName} is
 * replaced with the managed entity's name. The end-of-day query casts pdmTime to a date, so its
 * day boundaries follow the session time zone that RevenueReportService sets before calling it.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.appmanagement.User;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Extends the bare Repository marker, so only the queries declared here are exposed and there are
 * no CRUD methods.
 */
interface RevenueRepository extends Repository<PaymentTransaction, PaymentTransactionId> {

  /**
   * Returns one row per PDM and currency, so a PDM with takings in two currencies gives two rows.
   * It also filters by payment type and sorts by PDM descending.
   */
  @Query("""
      SELECT pdm AS pdm, SUM(pt.amount) AS amount, pt.currency AS currency
      FROM #{#entityName} pt
      JOIN pt.id.pdm pdm
      WHERE pdm in (:pdms)
        AND pt.id.pdmTime >= :timeFrom
        AND pt.id.pdmTime < :timeTo
        AND pt.paymentType in (:paymentTypes)
        AND pt.paymentReason in (:paymentReasons)
      GROUP BY pdm, pt.currency
      ORDER BY pdm DESC""")
  List<RevenueByPdmDto> reportRevenueuByPdm (
      @Param("pdms") Collection<Pdm> pdms,
      @Param("timeFrom") OffsetDateTime timeFrom,
      @Param("timeTo") OffsetDateTime timeTo,
      @Param("paymentTypes") Collection<PaymentType> paymentTypes,
      @Param("paymentReasons") Collection<PaymentReason> paymentReasons);

  /**
   * Totals per payment type and currency over all the given PDMs together, with no split per PDM.
   */
  @Query("""
    SELECT \
      SUM(pt.amount) AS amount, \
      pt.currency AS currency, \
      pt.paymentType AS paymentType \
    FROM #{#entityName} pt \
    WHERE pt.id.pdm in (:pdms) \
      AND pt.id.pdmTime >= :from \
      AND pt.id.pdmTime < :to \
      AND pt.paymentReason in (:paymentReasons) \
    GROUP BY pt.paymentType, pt.currency \
    ORDER BY currency, paymentType""")
  List<RevenueByPaymentTypeDto> reportRevenueByPaymentType (
    @Param("pdms") Collection<Pdm> pdms,
    @Param("from") OffsetDateTime from,
    @Param("to") OffsetDateTime to,
    @Param("paymentReasons") Collection<PaymentReason> paymentReasons);

  /**
   * Revenue per day, payment reason, currency and payment type.
   * @param pdms       Relevant PDMs.
   * @param from       Start time (inclusive).
   * @param to         End time (exclusive).
   */
  @Query("""
        SELECT \
          CAST(pt.id.pdmTime AS date) AS date, \
          pt.paymentType AS paymentType, \
          pt.paymentReason AS paymentReason, \
          COUNT(*) AS nrOfPayments, \
          SUM(pt.amount) AS amount, \
          pt.currency AS currency \
        FROM #{#entityName} pt \
        WHERE \
          pt.paymentReason in (:paymentReasons) \
          AND pt.id.pdmTime >= :from \
          AND pt.id.pdmTime < :to \
          AND pt.id.pdm in (:pdms) \
        GROUP BY \
          CAST(pt.id.pdmTime AS date), \
          pt.paymentType, \
          pt.currency, \
          pt.paymentReason \
        ORDER BY \
          CAST(pt.id.pdmTime AS date), \
          pt.paymentReason, \
          pt.currency, \
          pt.paymentType""")
  List<RevenueEndOfDayDto> reportRevenueEndOfDay(
      @Param("pdms") Collection<Pdm> pdms,
      @Param("from") OffsetDateTime from,
      @Param("to") OffsetDateTime to,
      @Param("paymentReasons") Collection<PaymentReason> paymentReasons);

  /**
   * Gives a sum and a count per PDM, currency and payment type. Only the PDM is ordered, so within
   * one PDM the database decides the order; UiSummaryReport looks rows up by PDM and currency and
   * does not rely on that order.
   */
  @Query("""
      SELECT pdm AS pdm, pt.currency AS currency, pt.paymentType AS paymentType, \
      SUM(pt.amount) AS amount, COUNT(*) AS nrOfPayments \
      FROM #{#entityName} pt \
      JOIN pt.id.pdm pdm \
      WHERE \
        pdm in (:pdms) \
        AND pt.id.pdmTime >= :from \
        AND pt.id.pdmTime < :to \
        AND pt.paymentReason in (:paymentReasons) \
      GROUP BY pt.currency, pt.paymentType, pdm \
      ORDER BY pdm""")
  List<RevenueBySummaryDto> reportRevenueSummary(
      @Param("pdms") Collection<Pdm> pdms,
      @Param("from") OffsetDateTime from,
      @Param("to") OffsetDateTime to,
      @Param("paymentReasons") Collection<PaymentReason> paymentReasons);

  /**
   * The entity has no alias, so the bare paths refer to the transaction. The ELEMENTS condition
   * keeps only transactions whose PDM's area lists the given user.
   */
  @Query("""
      SELECT currency AS currency, YEAR(id.pdmTime) AS year, MONTH(id.pdmTime) AS month, SUM(amount) AS sale
      FROM #{#entityName}
      WHERE id.pdm IN (:pdms)
      AND :user IN ELEMENTS (id.pdm.zone.area.users)
      AND paymentReason IN (:paymentReasons)
      AND id.pdmTime >= :from AND id.pdmTime < :to
      GROUP BY currency, year(id.pdmTime), month(id.pdmTime)
      ORDER BY year, month""")
  List<RevenueMonthlySummaryDto> reportMonthlySummary(
      @Param("pdms") Collection<Pdm> pdms,
      @Param("from") OffsetDateTime from,
      @Param("to") OffsetDateTime to,
      @Param("paymentReasons") Collection<PaymentReason> paymentReasons,
      @Param("user") User user);
}
