/*
 * Builds the revenue reports for the current user from payment transactions in a half-open time
 * range. revenueByPeriod runs its own JPQL query and folds the sorted result rows into one DTO per
 * period, currency, PDM and payment type. byEndOfDay folds repository rows into report rows that
 * each hold one item per payment type. The monthly summary turns repository rows into per-currency
 * month maps padded with zeros, and the other methods pass repository results through.
 * revenueByPeriod and byEndOfDay first switch the database session to the user's time zone, and
 * that setting lasts only for the surrounding read-only transaction.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.ui.services.I18nService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Tuple;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.FormatStyle;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.mutable.MutableLong;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RevenueReportService {

  /**
   * Used directly for the native time zone statement and for the query whose grouping expressions
   * are chosen at run time.
   */
  @PersistenceContext
  private EntityManager entityManager;

  private final I18nService i18nService;
  private final SecurityService securityService;
  private final RevenueRepository revenueRepository;


  public RevenueReportService(
      I18nService i18nService,
      SecurityService securityService,
      RevenueRepository revenueRepository) {
    this.i18nService = i18nService;
    this.securityService = securityService;
    this.revenueRepository = revenueRepository;
  }

  /**
   * Returns an empty list without any database call when pdms is empty. A null grouping throws
   * NullPointerException, and an unknown value groups by year.
   */
  @Transactional(readOnly = true)
  public List<RevenueByPeriodDto> revenueByPeriod(OffsetDateTime from, OffsetDateTime to,
        Collection<PaymentType> paymentTypes, Collection<Pdm> pdms, String grouping) {

    if (pdms.isEmpty()) {
      return Collections.emptyList();
    }

    // group extraction below runs in the user's time zone
    entityManager.createNativeQuery(
        "SET LOCAL TIME ZONE '" + securityService.currentUser().timeZone().toString() + "'"
    ).executeUpdate();

    // groupCriterium is the period number within a year and yearCriterium is the year that period
    // belongs to; they fill %1$s and %2$s in the query text.
    String groupCriterium;
    String yearCriterium = "extract(year from pt.id.pdmTime)";
    switch (grouping.toUpperCase()) {
      case "DAY":
        // Day of year as an integer, which is turned back into a date for the label; for example,
        // year 2024 and day 60 give 29 February.
        groupCriterium = "sql('extract(doy from ?)::integer', pt.id.pdmTime)";
        break;
      case "WEEK":
        groupCriterium = "extract(week from pt.id.pdmTime)";
        // A week that spans New Year stays in one group: 2021-01-01 lies in ISO week 53 of 2020,
        // whereas a plain year would label it 2021/53.
        yearCriterium = "sql('extract(isoyear from ?)::integer', pt.id.pdmTime)";
        break;
      case "MONTH":
        groupCriterium = "extract(month from pt.id.pdmTime)";
        break;
      case "YEAR":
      default:
        groupCriterium = "extract(year from pt.id.pdmTime)";
    }

    // The ORDER BY lists the entry-key columns in key order, so all rows of one DTO are adjacent;
    // reordering it would split a DTO into several. The inner joins through zone and area drop
    // transactions whose PDM has no zone or area.
    var query = """
        SELECT \
          %2$s as year, \
          %1$s as groupNr, \
          pt.paymentType as paymentTypeExt, \
          pt.currency as currency, \
          pdm as pdm, \
          pt.paymentReason as paymentReason, \
          sum(pt.amount) as amount \
        FROM PaymentTransaction pt \
        JOIN pt.id.pdm pdm \
        JOIN pdm.zone.area area \
        WHERE pt.id.pdmTime >= :timeFrom \
          and pt.id.pdmTime < :timeTo \
          and pdm in (:pdms) \
          and pt.paymentType in (:paymentTypes) \
        GROUP by \
          %2$s, \
          %1$s, \
          pt.paymentType, \
          pdm, \
          pt.currency, \
          pt.paymentReason \
        ORDER BY \
          %2$s, \
          %1$s, \
          pt.currency, \
          pdm, \
          pt.paymentType, \
          pt.paymentReason""".formatted(groupCriterium, yearCriterium);
    List<Tuple> qResult = entityManager.createQuery(query, Tuple.class)
        .setParameter("timeFrom", from)
        .setParameter("timeTo", to)
        .setParameter("pdms", pdms)
        .setParameter("paymentTypes", paymentTypes)
        .getResultList();

    // Numbers the DTOs 0, 1, 2 and so on in creation order, which is query order.
    int periodOrder = 0;
    RevenueByPeriodDto currentEntry = null;

    List<RevenueByPeriodDto> revenueRows = new LinkedList<>();
    // A real key always contains slashes, so this empty start value makes the first row open a
    // DTO.
    String lastEntryId = "";
    for (Tuple resValues : qResult) {
      int year = resValues.get("year", Integer.class);
      int groupNr = resValues.get("groupNr", Integer.class);
      PaymentType paymentType = resValues.get("paymentTypeExt", PaymentType.class);
      String currency = resValues.get("currency", String.class);
      Pdm pdm = resValues.get("pdm", Pdm.class);
      PaymentReason paymentReason = resValues.get("paymentReason", PaymentReason.class);
      BigDecimal sum = resValues.get("amount", BigDecimal.class);
      String currentEntryId;
      // The key joins the grouping columns except the reason: year/period/currency/pdm id/type. A
      // new DTO starts whenever the key changes, and it takes the sums of all reasons.
      currentEntryId = String.format("%d/%d/%s/%d/%s", year, groupNr,
          currency, pdm.getId(), paymentType);
      if (!currentEntryId.equals(lastEntryId)) {
        lastEntryId = currentEntryId;
        // A finished DTO is stored only when the next key appears, so the last one is added after
        // the loop.
        if (currentEntry != null) {
          revenueRows.add(currentEntry);
        }
        currentEntry = new RevenueByPeriodDto(periodOrder++);
        // DAY gives a short localized date, YEAR gives just the year, and WEEK and MONTH give
        // year/number such as 2024/7.
        switch (grouping.toUpperCase()) {
          case "DAY":
            currentEntry.setPeriodLabel(i18nService.formatDate(FormatStyle.SHORT, LocalDate.ofYearDay(year, groupNr)));
            break;
          case "YEAR":
            currentEntry.setPeriodLabel(Integer.toString(year));
            break;
          default:
            currentEntry.setPeriodLabel(year + "/" + groupNr);
        }
        currentEntry.setCurrency(currency);
        currentEntry.setPdm(pdm);
        currentEntry.setPaymentType(paymentType);
      }
      // Each reason occurs at most once per key because the query groups by it.
      currentEntry.setPaymentReasonValue(paymentReason, sum);
    }
    if (currentEntry != null) {
      revenueRows.add(currentEntry);
    }
    return revenueRows;
  }

  /**
   * The repository takes payment types before payment reasons, which is the reverse of this
   * method's parameter order.
   */
  @Transactional(readOnly = true)
  public List<RevenueByPdmDto> byPdm(Collection<Pdm> pdms, OffsetDateTime from, OffsetDateTime to,
      Collection<PaymentReason> paymentReasons, Collection<PaymentType> paymentTypes) {
    return revenueRepository.reportRevenueuByPdm(pdms, from, to, paymentTypes, paymentReasons);
  }

  /**
   * Builds one report row per date, payment reason and currency, and records which payment types
   * and currencies occur. When pdms is empty, it returns an empty report without querying.
   */
  @Transactional(readOnly = true)
  public RevenueEndOfDayReportDto byEndOfDay(Collection<Pdm> pdms, OffsetDateTime from, OffsetDateTime to,
      Collection<PaymentReason> paymentReasons) {
    if (pdms.isEmpty()) {
      return new RevenueEndOfDayReportDto();
    }
    var userTimeZoneId = securityService.currentUser().timeZone();

    // timezone setting is necessary here to pass the correct startOfDay to the following grouping
    entityManager.createNativeQuery("SET LOCAL timezone to '" + userTimeZoneId.toString() + "'")
        .executeUpdate();

    // Rows arrive sorted by date, reason, currency and type, so the rows that share a report row
    // are consecutive.
    final List<RevenueEndOfDayDto> endOfDayData = revenueRepository
        .reportRevenueEndOfDay(pdms, from, to, paymentReasons);

    RevenueEndOfDayReportDto report = new RevenueEndOfDayReportDto();
    final Set<PaymentType> usedPaymentTypeSet = new HashSet<>();
    // Counts database rows per currency, not payments or amounts.
    final Map<String, MutableLong> usedCurrenciesMap = new HashMap<>();
    String lastRowBase = "";
    RevenueEndOfDayRowDto repRow = null;
    for (var dbRow : endOfDayData) {
      usedPaymentTypeSet.add(dbRow.getPaymentType());
      usedCurrenciesMap.computeIfAbsent(dbRow.getCurrency(), s -> new MutableLong(0L)).increment();
      String thisRowBase = dbRow.getDate().toString() + dbRow.getPaymentReason().toString()
          + dbRow.getCurrency();
      if (!thisRowBase.equals(lastRowBase)) {
        // new date, payment reason or currency: start a new report row
        repRow = report.createReportRow();
        repRow.setDate(dbRow.getDate());
        repRow.setPaymentReason(dbRow.getPaymentReason());
        repRow.setCurrency(dbRow.getCurrency());
      }
      // repRow is never null here, because the first row's base always differs from the empty
      // lastRowBase.
      final RevenueEndOfDayReportItemDto repItem = repRow
          .createItem(dbRow.getPaymentType());
      repItem.setCount(dbRow.getNrOfPayments());
      repItem.setAmount(dbRow.getAmount());
      lastRowBase = thisRowBase;
    }

    // Payment type columns are sorted by their localized text, so their order follows the user's
    // language.
    List<PaymentType> usedPaymentTypes = usedPaymentTypeSet.stream()
        .sorted(i18nService.comparingString(i18nService::getEnumLocalText))
        .toList();
    report.setPaymentTypes(usedPaymentTypes);
    // Ascending by row count: with EUR on 5 rows and USD on 2, the list is [USD, EUR].
    final List<String> currenciesByFrequency = usedCurrenciesMap.keySet().stream()
        .sorted((c1, c2) -> usedCurrenciesMap.get(c1).compareTo(usedCurrenciesMap.get(c2)))
        .toList();
    report.setCurrencies(currenciesByFrequency);
    return report;
  }

  @Transactional(readOnly = true)
  public List<RevenueBySummaryDto> bySummary(Collection<Pdm> pdms, OffsetDateTime from, OffsetDateTime to,
      Collection<PaymentReason> paymentReasons) {
    return revenueRepository.reportRevenueSummary(pdms, from, to, paymentReasons);
  }

  /**
   * Wraps each repository row; Stream.toList returns an unmodifiable list.
   */
  @Transactional(readOnly = true)
  public List<RevenueByPaymentTypeUi> byPaymentType(Collection<Pdm> pdms, OffsetDateTime from, OffsetDateTime to,
      Collection<PaymentReason> paymentReasons) {
    return revenueRepository.reportRevenueByPaymentType(pdms, from, to, paymentReasons)
        .stream().map(RevenueByPaymentTypeUi::new).toList();
  }

  /**
   * Sales per currency and month, where every month from fromYm to toYm inclusive appears in every
   * currency map. The query counts only PDMs whose area lists the current database user.
   */
  @Transactional(readOnly = true)
  public Map<String, Map<YearMonth, BigDecimal>> prepareMonthlySummaryByPaymentReasonReport(
      final Collection<Pdm> pdms, final Collection<PaymentReason> paymentReasons, YearMonth fromYm, YearMonth toYm) {
    final KcUser user = securityService.currentUser();
    final ZoneId userTimeZone = user.timeZone();
    // Bounds are local midnights in the user's zone, and to is the first day after toYm: 2024-01
    // to 2024-03 queries [2024-01-01T00:00, 2024-04-01T00:00).
    OffsetDateTime from = ZonedDateTime.of(fromYm.atDay(1), LocalTime.MIN, userTimeZone)
        .toOffsetDateTime();
    OffsetDateTime to = ZonedDateTime.of(toYm.plusMonths(1).atDay(1), LocalTime.MIN, userTimeZone)
        .toOffsetDateTime();
    final User dbUser = securityService.getUserByKeycloakId(user.id());
    List<RevenueMonthlySummaryDto> dbData = revenueRepository.reportMonthlySummary(pdms, from, to,
        paymentReasons, dbUser);
    // TreeMaps keep currencies and months in ascending order whatever order the query returns.
    Map<String, Map<YearMonth, BigDecimal>> result = new TreeMap<>();
    for (var o : dbData) {
      final Map<YearMonth, BigDecimal> currencyMap;
      if (result.containsKey(o.getCurrency())) {
        currencyMap = result.get(o.getCurrency());
      } else {
        currencyMap = new TreeMap<>();
        result.put(o.getCurrency(), currencyMap);
      }
      currencyMap.put(YearMonth.of(o.getYear().intValue(), o.getMonth().intValue()), o.getSale());
    }
    // With no data, one entry keyed by the currency symbol of the user's locale is added so that
    // the zero fill still yields a series.
    if (result.keySet().isEmpty()) {
      String currencySymbol = Currency.getInstance(i18nService.getUserLocale()).getSymbol();
      result.put(currencySymbol, new TreeMap<>());
    }
    // fill months without revenue with zero
    for (YearMonth currentYearMonth = fromYm; !toYm.isBefore(currentYearMonth);
          currentYearMonth = currentYearMonth.plusMonths(1)) {
      for (var currencyMap : result.values()) {
        currencyMap.computeIfAbsent(currentYearMonth, month -> BigDecimal.ZERO);
      }
    }
    return result;
  }
}
