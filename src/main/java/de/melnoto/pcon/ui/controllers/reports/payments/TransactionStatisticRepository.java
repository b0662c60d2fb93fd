package de.melnoto.pcon.ui.controllers.reports.payments;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.DateTimeUtils;
import de.melnoto.pcontrol.utils.OccurenceCounter;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Tuple;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Report queries over payment transactions. Times are shifted into the current user's time zone
 * before grouping.
 */
@Repository
class TransactionStatisticRepository {
  
  @PersistenceContext
  private EntityManager entityManager;
  
  @Autowired
  private I18nService i18nService;
  
  /**
   * The literals have whole-second precision and no offset. The database reads them in the session
   * time zone that was set just before.
   */
  private static final DateTimeFormatter postgresDateTimeForamtter = DateTimeFormatter
      .ofPattern("yyyy-MM-dd HH:mm:ss");

  /**
   * Calculate an amount value matrix by day time and currency.
   * 
   * @param from - lower time bound (inclusive)
   * @param to - upper time bound (exclusive)
   * @param pdms - stats only for these devices
   * @param paymentTypes - stats only for this payment methods
   * @param paymentReasons - stats only for these payment reasons
   * @param timeStep - time grouping size
   * @param valueStep - value grouping size
   * @return matrix of payment amounts per day time
   */
  @Transactional(readOnly = true)
  public Map<String, TransactionCollectror<LocalTime, BigDecimal>> calculateAmount(
      final OffsetDateTime from, final OffsetDateTime to, final Collection<Pdm> pdms,
      final Collection<PaymentType> paymentTypes, final Collection<PaymentReason> paymentReasons,
      final Duration timeStep, final BigDecimal valueStep) {
    // An empty filter can match no row, so the query is skipped.
    if (pdms.isEmpty() || paymentTypes.isEmpty() || paymentReasons.isEmpty()) {
      return Collections.emptyMap();
    }

    final CategoryStrategy<LocalTime> rowCategoryStrategy = new TimeCategoryStrategy(timeStep);
    final CategoryStrategy<BigDecimal> colCategoryStrategy = new CurrencyCategoryStrategy(
        valueStep);
    final Map<String, TransactionCollectror<LocalTime, BigDecimal>> collectors = new HashMap<>();

    // Histogram, used to sort the result currencies by transaction count.
    final OccurenceCounter<String> transactionCounter = new OccurenceCounter<>();
    
    final String sql = """
        select p.amount, p.pdmTime, p.currencyString
        from PaymentTransaction p
        where
               p.pdm in (:pdms)
           and p.paymentReason in (:methods)
           and p.paymentType   in (:types)
           and p.pdmTime >= :timeFrom
           and p.pdmTime < :timeTo
        """;
    // Rows are streamed in batches of 10000 instead of loaded as one list. The stream must be
    // closed and consumed inside the transaction.
    try (
        Stream<Tuple> tansactionData = entityManager.createQuery(sql, Tuple.class)
            .setParameter("pdms", pdms).setParameter("methods", paymentReasons)
            .setParameter("types", paymentTypes).setParameter("timeFrom", from)
            .setParameter("timeTo", to).setHint("org.hibernate.fetchSize", "10000")
            .getResultStream();
    ) {
      tansactionData.forEach(tuple -> {
        final BigDecimal amountBigDecimal = tuple.get(0, BigDecimal.class);
        final OffsetDateTime dateTime = tuple.get(1, OffsetDateTime.class);
        // Only the user-local time of day is kept, so all days fold into one daily profile. For
        // example, 23:30 UTC becomes 00:30 for a user at UTC+1.
        final LocalTime userTime = i18nService.toUserLocalDateTime(dateTime).toLocalTime();
        final String currencyString = tuple.get(2, String.class);

        // One collector per currency, so amounts in different currencies are never added together.
        collectors.computeIfAbsent(currencyString,
            (cs) -> new TransactionCollectror<>(rowCategoryStrategy, colCategoryStrategy));
        final TransactionCollectror<LocalTime, BigDecimal> collector =
            collectors.get(currencyString);
        collector.addData(userTime, amountBigDecimal);

        transactionCounter.increment(currencyString);
      });

      // Sort the result.
      final Map<String, TransactionCollectror<LocalTime, BigDecimal>> sortedCollectors;
      sortedCollectors = new LinkedHashMap<>();
      // Every currency in the histogram got a collector from the same row. Its iteration order
      // becomes the result order, which the LinkedHashMap keeps.
      final Map<String, Integer> transactionHistogram = transactionCounter.asMapByCount();
      for (String currencyString : transactionHistogram.keySet()) {
        sortedCollectors.put(currencyString, collectors.get(currencyString));
      }
      return sortedCollectors;
    }
  }
  
  /**
   * Calculate parking duration matrix by start time and duration.
   * 
   * @param from - lower time bound (inclusive)
   * @param to - upper time bound (exclusive)
   * @param pdms - stats only for these devices
   * @param paymentTypes - stats only for this payment methods
   * @param paymentReasons - stats only for these payment reasons
   * @param timeStep - time grouping size
   * @param valueStep - value grouping size
   * @return matrix of parking durations per day time
   */
  @Transactional(readOnly = true)
  public TransactionCollectror<LocalTime, Duration> calculateDuration(
      final OffsetDateTime from, final OffsetDateTime to, final Collection<Pdm> pdms,
      final Collection<PaymentType> paymentTypes, final Collection<PaymentReason> paymentReasons,
      final Duration timeStep, final Duration valueStep) {
    final CategoryStrategy<LocalTime> rowCategoryStrategy = new TimeCategoryStrategy(timeStep);
    final CategoryStrategy<Duration> colCategoryStrategy = new DurationCategoryStrategy(valueStep);
    // Unlike calculateAmount, an empty filter returns an empty collector that still carries both
    // step sizes.
    if (pdms.isEmpty() || paymentTypes.isEmpty() || paymentReasons.isEmpty()) {
      return new TransactionCollectror<>(rowCategoryStrategy, colCategoryStrategy);
    }
    final TransactionCollectror<LocalTime, Duration> collector = new TransactionCollectror<>(
        rowCategoryStrategy, colCategoryStrategy);
    
    // Read once, outside the per-row loop.
    final ZoneId userTimeZoneId = i18nService.userTimeZoneId();
    final String sql = """
        select p.pdmTime, p.parkEndTime
        from PaymentTransaction p
        where
               p.pdm in (:pdms)
           and p.paymentReason in (:methods)
           and p.paymentType   in (:types)
           and p.parkEndTime is not null
           and p.pdmTime >= :timeFrom
           and p.pdmTime < :timeTo
        """;
    try (
        final Stream<Tuple> paymentDataStream = entityManager.createQuery(sql, Tuple.class)
            .setParameter("pdms", pdms).setParameter("methods", paymentReasons)
            .setParameter("types", paymentTypes).setParameter("timeFrom", from)
            .setParameter("timeTo", to).setHint("org.hibernate.fetchSize", "10000")
            .getResultStream();
    ) {
      paymentDataStream.forEach(tuple -> {
        final OffsetDateTime parkStart = tuple.get(0, OffsetDateTime.class);
        final OffsetDateTime parkEnd = tuple.get(1, OffsetDateTime.class);
        // Rows without an end time are excluded by the query. An end before the start gives a
        // negative duration.
        final Duration parkDuration = Duration.between(parkStart, parkEnd);

        final LocalTime locParkStart = DateTimeUtils.toLocalDateTime(parkStart, userTimeZoneId)
            .toLocalTime();
        collector.addData(locParkStart, parkDuration);
      });
    }
  
    return collector;
  }

  /**
   * Retrieve sales by time category and hour of day.
   * 
   * @param from - lower time bound
   * @param to - upper time bound
   * @param pdms - device filter
   * @param timeGroupingClass - time category of the report rows
   * @return sale count statistic
   */
  @Transactional(readOnly = true)
  public SaleReport calculateSales(final LocalDateTime from, final LocalDateTime to,
      final Collection<Pdm> pdms,
      final Class<? extends SaleReportRowCategory> timeGroupingClass) {
    // In case no devices have been selected.
    if (pdms.isEmpty()) {
      return new SaleReport(timeGroupingClass);
    }

    // Extract the the device primary keys out of the entities.
    final Set<Integer> pdmIds = pdms.stream().map(Pdm::getId).collect(Collectors.toSet());

    // Set the time zone of the current session to the time zone of the user so the delivered dates
    // and times are in a time zone relevant to the user.
    final ZoneId userTimeZoneId = i18nService.userTimeZoneId();
    // SET LOCAL lasts only until the current transaction ends. Both queries below must run in that
    // same transaction, or EXTRACT and the time literals use the server zone.
    entityManager
        .createNativeQuery("SET LOCAL TIME ZONE '" + userTimeZoneId.toString() + "'")
        .executeUpdate();

    // A select fragment with two integer columns, res_group_major and res_group_minor. It ends in
    // ", " so the next column can follow. Both queries reuse it, so columns 0 and 1 mean the same
    // in each. Both time bounds are exclusive.
    final StringBuilder qsbGroups = new StringBuilder();
    // ISOYEAR is paired with the ISO week. A January day in ISO week 53 therefore counts under the
    // previous year, not the calendar year.
    if (SaleReportRowCategoryYearWeek.class.equals(timeGroupingClass)) {
      qsbGroups.append("(CAST (EXTRACT(ISOYEAR FROM tl_pay_date_time) AS INTEGER)) AS "
          + "res_group_major, ");
      qsbGroups.append("(CAST (EXTRACT(WEEK FROM tl_pay_date_time) AS INTEGER)) AS "
          + "res_group_minor, ");
    } else if (SaleReportRowCategoryYearMonth.class.equals(timeGroupingClass)) {
      qsbGroups.append("(CAST (EXTRACT(YEAR FROM tl_pay_date_time) AS INTEGER)) AS "
          + "res_group_major, ");
      qsbGroups.append("(CAST (EXTRACT(MONTH FROM tl_pay_date_time) AS INTEGER)) AS "
          + "res_group_minor, ");
    } else if (SaleReportRowCategoryYearQuater.class.equals(timeGroupingClass)) {
      // TODO: is count of quarter correct?
      qsbGroups.append("(CAST (EXTRACT(YEAR FROM tl_pay_date_time) AS INTEGER)) AS "
          + "res_group_major, ");
      // QUARTER maps months 1-3 to 1 and 10-12 to 4.
      qsbGroups.append("(CAST (EXTRACT(QUARTER FROM tl_pay_date_time) AS INTEGER)) AS "
          + "res_group_minor, ");
    } else if (SaleReportRowCategoryQuaterDow.class.equals(timeGroupingClass)) {
      qsbGroups.append("(CAST (EXTRACT(QUARTER FROM tl_pay_date_time) AS INTEGER)) AS "
          + "res_group_major, ");
      // 1 = Monday , 7 = Sunday
      qsbGroups.append("(CAST (EXTRACT(ISODOW FROM tl_pay_date_time) AS INTEGER)) AS "
          + "res_group_minor, ");
    } else {
      // Any other class fails here, before a query runs.
      throw new IllegalStateException("Unsupported time category " + timeGroupingClass.getName());
    }

    // Query the data base for sale counts. We have to mind the following:
    //
    // 1) All current implementations of the SaleReportRowCategory interface have two
    // coordinates: a major and a minor time group.
    // 2) A week is specified in ISO 8601.
    // 3) A quater is calculated by [1-3] [4-6] [7-9] [10-12]
    final List<Object[]> dbResultSaleCounts = entityManager
        .createNativeQuery(
            "SELECT " + qsbGroups.toString()
                + "(CAST (EXTRACT(HOUR FROM tl_pay_date_time) AS INTEGER)) res_hour_of_day, "
                + "(CAST (COUNT (*) AS INTEGER)) as res_payment_count FROM control"
                + ".translog WHERE tl_pdm_id IN (:pdmIds) "
                + "AND tl_pay_date_time > '" + from.format(postgresDateTimeForamtter)
                + "' AND tl_pay_date_time < '" + to.format(postgresDateTimeForamtter)
                + "' AND tl_pay_reason = '" + PaymentReason.PURCHASE.name()
                + "' GROUP BY res_group_major, res_group_minor, res_hour_of_day "
                + "ORDER BY res_group_major, res_group_minor, res_hour_of_day")
        .setParameter("pdmIds", pdmIds).getResultList();

    // The raw cast is needed because TreeBasedTable requires Comparable keys. Rows sort by time
    // category and columns by hour.
    final Table<SaleReportRowCategory, Integer, Integer> saleCounts = (Table) TreeBasedTable
        .create();

    for (final Object[] objects : dbResultSaleCounts) {
      // Columns are major, minor, hour, count. All are cast to INTEGER in the SQL, so each arrives
      // as an Integer.
      final int groupPrimary = (int) objects[0];
      final int groupSecondary = (int) objects[1];
      final int hour = (int) objects[2];
      final int count = (int) objects[3];
      final SaleReportRowCategory groupping;

      try {
        final Constructor<? extends SaleReportRowCategory> strategyCtor;
        // Every category class needs a public (int, int) constructor taking major and then minor.
        strategyCtor = timeGroupingClass.getConstructor(int.class, int.class);
        groupping = strategyCtor.newInstance(groupPrimary, groupSecondary);

        // GROUP BY makes each (category, hour) cell unique, with hour from 0 to 23.
        saleCounts.put(groupping, hour, count);
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
          | InvocationTargetException | NoSuchMethodException | SecurityException e) {
        // A single bad row aborts the whole report.
        throw new IllegalStateException("Cannot create time category", e);
      }
    }

    // Query the data base for sale amounts. All we need to change in the query is the column
    // name of the aggregate: SUM (tl_amount) instead of (CAST (COUNT (*) AS INTEGER)) and we
    // need to group by currency as well.
    // Result is a list with the following structre:
    // { {YEAR(int), WEEK(int), CURRENY(String), VALUE(BigDecimal)} ...}
    final List<Object[]> dbResultSaleValues = entityManager.createNativeQuery("SELECT "
        + qsbGroups.toString() + " tl_currency as res_currency, SUM (tl_amount) as "
        + "res_payment_amount FROM control.translog " + "WHERE tl_pdm_id IN (:pdmIds) "
        + "AND tl_pay_date_time > '" + from.format(postgresDateTimeForamtter)
        + "' AND tl_pay_date_time < '" + to.format(postgresDateTimeForamtter) + "' AND "
        + "tl_pay_reason = '" + PaymentReason.PURCHASE.name() + "' GROUP BY res_group_major, "
        + "res_group_minor, res_currency ORDER BY res_group_major, res_group_minor, res_currency")
        .setParameter("pdmIds", pdmIds).getResultList();

    // Values grouped by time category and currency.
    final Table<SaleReportRowCategory, String, BigDecimal> saleValues;
    saleValues = (Table) TreeBasedTable.create();

    for (final Object[] objects : dbResultSaleValues) {
      // Despite the names, these are the major and minor group of whichever category was chosen,
      // for example quarter and ISO day of week.
      final int year = (int) objects[0];
      final int week = (int) objects[1];
      final String currencyCode = (String) objects[2];
      final BigDecimal value = (BigDecimal) objects[3];
      final SaleReportRowCategory groupping;

      // Don't bother saving values that are zero.
      if (BigDecimal.ZERO.compareTo(value) == 0) {
        // compareTo ignores scale, so a sum of 0.00 is skipped too.
        continue;
      }

      try {
        final Constructor<? extends SaleReportRowCategory> strategyCtor;
        strategyCtor = timeGroupingClass.getConstructor(int.class, int.class);
        groupping = strategyCtor.newInstance(year, week);

        // GROUP BY makes each (category, currency) cell unique.
        saleValues.put(groupping, currencyCode, value);
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
          | InvocationTargetException | NoSuchMethodException | SecurityException e) {
        throw new IllegalStateException("Cannot create time category", e);
      }
    }

    // Only the dates of the bounds are passed on, and their time portions are dropped.
    return new SaleReport(saleCounts, saleValues, from.toLocalDate(), to.toLocalDate(), 
        timeGroupingClass);
  }

  /**
   * Counts purchases per year, week, hour of day and device, with both bounds exclusive. An empty
   * device set returns an empty report without querying.
   */
  public SaleReportByPdm calculateSalesByPdm(final LocalDateTime from, 
      final LocalDateTime to,
      final Collection<Pdm> pdms) {
    // In case no devices have been selected.
    if (pdms.isEmpty()) {
      return new SaleReportByPdm();
    }

    // Extract the the device primary keys out of the entities.
    final Set<Integer> pdmIds = pdms.stream().map(Pdm::getId).collect(Collectors.toSet());

    // Set the time zone of the current session to the time zone of the user so the delivered dates
    // and times are in a time zone relevant to the user.
    final ZoneId userTimeZoneId = i18nService.userTimeZoneId();
    entityManager.createNativeQuery("SET LOCAL TIME ZONE '" + userTimeZoneId.toString() + "'")
        .executeUpdate();
    
    final String sqlSales = """
        SELECT (CAST (EXTRACT(ISOYEAR FROM tl_pay_date_time) AS INTEGER)) AS cal_year,
               (CAST (EXTRACT(WEEK FROM tl_pay_date_time) AS INTEGER)) AS cal_week,
               (CAST (EXTRACT(HOUR FROM tl_pay_date_time) AS INTEGER)) AS cal_hour,
               tl_pdm_id AS pdm_id,
               COUNT (*) AS tic_count
        FROM control.translog 
        WHERE tl_pdm_id IN (:pdmIds)
        AND tl_pay_date_time > '""" + from.format(postgresDateTimeForamtter) + """
        ' AND tl_pay_date_time < '""" + to.format(postgresDateTimeForamtter) + """
        ' AND tl_pay_reason = '""" + PaymentReason.PURCHASE.name() + """
        ' GROUP BY cal_year, cal_week, cal_hour, pdm_id 
        ORDER BY cal_year, cal_week, cal_hour, pdm_id""";
    
    final List<Object[]> dbResultSaleValues = entityManager.createNativeQuery(sqlSales)
        .setParameter("pdmIds", pdmIds).getResultList();
    final SaleReportByPdm report = new SaleReportByPdm();
    dbResultSaleValues.forEach(obj -> {
      // These columns are cast to INTEGER in the SQL.
      final Integer year = (int) obj[0];
      final Integer week = (int) obj[1];
      // This holds cal_hour, the hour of day, and is passed as the third argument of addRow.
      final Integer day = (int) obj[2];
      final Integer pdmId = (int) obj[3];
      // COUNT(*) is not cast in this query, so it arrives as a Long and is narrowed to int.
      final int count = ((Long) obj[4]).intValue();
      report.addRow(year, week, day, pdmId, count);
    });
    return report;
  }
}
