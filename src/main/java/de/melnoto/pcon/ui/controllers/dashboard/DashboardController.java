/*
 * Serves the dashboard's JSON chart endpoints, each guarded by a role check. The revenue and
 * hourly-sales endpoints get the caller's PDMs or areas from SecurityService, switch the database
 * session to the user's time zone, query DashboardRepository and fold the rows into a
 * UiChartCollector whose built result is returned. The time zone statement lasts only for the
 * current transaction, so it must run inside the same transactional method as the later queries.
 * Both weekly revenue charts use one window: local midnight seven days ago up to, but not
 * including, today's local midnight.
 */
package de.melnoto.pcon.ui.controllers.dashboard;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.cash_box.CashBoxMonitorService;
import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.controllers.model.UiChartCollector;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcon.ui.services.PdmService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pcon/ui/overview")
class DashboardController {

  /**
   * Payment reasons that every chart query in this class counts as revenue or as a sale.
   */
  private final static List<PaymentReason> REVENUE_PAYMENT_RESONS = List.of(PaymentReason.PURCHASE, PaymentReason.RTP_LOGOFF,
      PaymentReason.RTP_FORCED_LOGOFF, PaymentReason.RTP);

  /**
   * Used only to issue the time zone statement, inside the transaction of the calling method.
   */
  @PersistenceContext
  private EntityManager entityManager;

  private final PdmService pdmService;
  private final I18nService i18nService;
  private final SecurityService securityService;
  private final CashBoxMonitorService cachedLevelBoxService;
  private final PdmRepository pdmRepo;
  private final DashboardRepository dashboardRepository;

  public DashboardController(PdmService pdmService, I18nService i18nService,
      SecurityService securityService, CashBoxMonitorService cachedLevelBoxService, PdmRepository pdmRepo, DashboardRepository dashboardRepository) {
        this.pdmService = pdmService;
        this.i18nService = i18nService;
        this.securityService = securityService;
        this.cachedLevelBoxService = cachedLevelBoxService;
        this.pdmRepo = pdmRepo;
        this.dashboardRepository = dashboardRepository;
  }

  @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
  @GetMapping("alerts.json")
  public Map<String, Integer> getPdmAlerts() {
    Map<AlertType, Integer> issueMap = pdmService.countPdmsWithIssue();

    // Each alert type's string form is lower-cased for the JSON key, e.g. a type whose toString is
    // "ABC" yields the key "abc".
    return issueMap.entrySet().stream()
        .collect(Collectors.toMap(e -> e.getKey().toString().toLowerCase(), Map.Entry::getValue));
  }


  @PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
  @GetMapping("revenue/lastWeek/byDay")
  @Transactional(readOnly = true)
  public UiChartCollector.ChartData getWeeklyRevenue(KcUser user) {
    List<Pdm> userPdms = securityService.findPdms(user);
    ZoneId userTimeZone = user.timeZone();
    Locale userLocale = i18nService.getUserLocale();

    // Today's local midnight is the exclusive end, so today's partial revenue is left out. A call
    // at 15:30 local time gives today's 00:00, and the start is 00:00 seven days earlier.
    OffsetDateTime endOfReport = endOfRevenueChart(userTimeZone);
    OffsetDateTime startOfReport = startOfRevenueChart(endOfReport, userTimeZone);

    // Evaluate dates in the user's time zone for the rest of this transaction.
    entityManager.createNativeQuery("SET LOCAL TIME ZONE '" + userTimeZone.toString() + "'").executeUpdate();

    // The query takes year, month and day from the database, so they follow the time zone set
    // above and rows fall on the user's local days.
    List<RevenueByDayDto> revenueData = dashboardRepository.fetchRevenueForPdmsByDay(userPdms, startOfReport, endOfReport, REVENUE_PAYMENT_RESONS);
    return createChartDateByDayOfWeek(revenueData, userLocale, endOfReport.toLocalDate());
  }

  @PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
  @GetMapping("revenue/lastWeek/byDay/top10")
  @Transactional(readOnly = true)
  public UiChartCollector.ChartData getWeeklyRevenueTopTen(KcUser user) {
    List<Area> userAreas = securityService.findAreas();
    ZoneId userTimeZone = user.timeZone();
    Locale userLocale = i18nService.getUserLocale();

    OffsetDateTime endOfReport = endOfRevenueChart(userTimeZone);
    OffsetDateTime startOfReport = startOfRevenueChart(endOfReport, userTimeZone);

    // Evaluate dates in the user's time zone for the rest of this transaction.
    entityManager.createNativeQuery("SET LOCAL TIME ZONE '" + user.timeZone().toString() + "'").executeUpdate();

    // Ranks PDMs in the user's areas by summed amount over the same window. A first page of size
    // ten keeps at most ten of them, and only those feed the daily revenue query.
    List<Pdm> topTenSellingPdms = dashboardRepository.findTopSellingPdm(userAreas,
            startOfReport, endOfReport, REVENUE_PAYMENT_RESONS, Pageable.ofSize(10)).toList();
    List<RevenueByDayDto> revenueData = dashboardRepository.fetchRevenueForPdmsByDay(topTenSellingPdms, startOfReport, endOfReport, REVENUE_PAYMENT_RESONS);
    return createChartDateByDayOfWeek(revenueData, userLocale, endOfReport.toLocalDate());
  }

  /**
   * Sums revenue per currency and local date, then adds each sum under its short weekday name in
   * the user's locale, with one series per currency. The third argument is the exclusive end date
   * of the window. The labels cover the seven days before it, so no two dates in the window share
   * a label.
   */
  private UiChartCollector.ChartData createChartDateByDayOfWeek(List<RevenueByDayDto> revenueData, Locale userLocale, LocalDate startOfChart) {
    UiChartCollector<String, Double> chartData = new UiChartCollector<>(0d);

    HashMap<String, HashMap<LocalDate, BigDecimal>> revenue = new HashMap<>();
    revenueData.stream().forEach(r -> {
        HashMap<LocalDate, BigDecimal> curRecord = revenue.computeIfAbsent(r.getCurrency(), s -> new HashMap<>());
        // Starting a new date at zero lets repeated rows for the same currency and date add up
        // instead of replacing each other.
        BigDecimal dayRevenue = curRecord.computeIfAbsent(r.getDate(), m -> BigDecimal.ZERO);
        curRecord.put(r.getDate(), dayRevenue.add(r.getRevenue()));
    });

    // Enforce the preceding days as categories so that days without revenue still appear
    List<String> daysInChart = IntStream.range(1, 8).mapToObj(startOfChart::minusDays).map(d -> d.getDayOfWeek().getDisplayName(TextStyle.SHORT, userLocale)).toList();
    // Labels run from the day before startOfChart back seven days. If startOfChart is a Monday,
    // they are Sun, Sat and so on back to Mon in English.
    chartData.enforceCategories(daysInChart);

    for (Map.Entry<String, HashMap<LocalDate, BigDecimal>> currencyGroup : revenue.entrySet()) {
        String currency = currencyGroup.getKey();
        HashMap<LocalDate, BigDecimal> dayRevenue = currencyGroup.getValue();

        for (Map.Entry<LocalDate, BigDecimal> dayGroup : dayRevenue.entrySet()) {
            // The label is built the same way as the enforced categories, so each date in the
            // window matches one of them.
            chartData.addValue(currency, dayGroup.getKey().getDayOfWeek().getDisplayName(TextStyle.SHORT, userLocale), dayGroup.getValue().doubleValue());
        }
    }

    return chartData.build();
  }

  @PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
  @GetMapping("revenue/coinBoxLevels")
  @Transactional(readOnly = true)
  public Map<String, Object> getCoinBoxLevels() {
    List<Area> userAreas = securityService.findAreas();
    List<Pdm> pdms = pdmRepo.findByArea(userAreas);

    UiChartCollector<String, BigDecimal> chartData = new UiChartCollector<>(BigDecimal.ZERO);

    // Orders cash box levels from highest to lowest and keeps the ten highest. Each becomes a
    // value in its currency's series, labelled by PDM number and area id, e.g. PDM 12 in area 3
    // gives "12@3".
    cachedLevelBoxService.findForPdms(pdms).stream()
            .sorted((c1, c2) -> c2.getLevel().compareTo(c1.getLevel()))
            .limit(10)
            .forEach(cbl -> chartData.addValue(cbl.getCurrency(),
                                               cbl.getPdm().getNumber() + "@" + cbl.getPdm().getZone().getArea().getId(),
                                               cbl.getLevel()));
    return chartData.build();
  }

  @PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
  @GetMapping("purchase/byHour/all")
  @Transactional
  public Object calculatePurchaseByHour(KcUser user) {
    List<Area> userAreas = securityService.findAreas(user);
    UiChartCollector<Integer, Long> chartData = new UiChartCollector<>(0L);

    // Evaluate dates in the user's time zone for the rest of this transaction.
    entityManager.createNativeQuery("SET LOCAL TIME ZONE '" + user.timeZone().toString() + "'").executeUpdate();

    // Enforce all 24 hours of the day as categories so that hours without sales still appear
    chartData.enforceCategories(IntStream.rangeClosed(0, 23).boxed().collect(Collectors.toSet()));

    // The window is a rolling seven days ending now, not aligned to midnight. Hours are taken in
    // the user's zone set above, and the enforced hours 0 to 23 keep hours without sales in the
    // chart.
    dashboardRepository.fetchSaleCountsByHour(userAreas, OffsetDateTime.now().minusDays(7), REVENUE_PAYMENT_RESONS)
            .forEach(h -> chartData.addValue(h.currency(), h.hour(), h.count()));

    return chartData.build();
  }

  /**
   * Truncating to days gives local midnight in the given zone, expressed with the offset in force
   * at that moment.
   */
  private OffsetDateTime endOfRevenueChart(ZoneId timeZone) {
    return ZonedDateTime.now(timeZone).truncatedTo(ChronoUnit.DAYS).toOffsetDateTime();
  }

  /**
   * Subtracts the days in the given zone, so the start is local midnight with the offset in force
   * on that day.
   */
  private OffsetDateTime startOfRevenueChart(OffsetDateTime endDate, ZoneId timeZone) {
    return endDate.atZoneSameInstant(timeZone).minusDays(7).toOffsetDateTime();
  }

}
