/*
 * Builds the data for payment reports from stored payments of the given pdms within a period. The
 * amount and duration reports stream PaymentTransaction entities from the repository and detach
 * each one. They convert its pdm time to the user's time zone and feed it into
 * TransactionCollectror instances, whose rows are time-of-day buckets and whose columns are amount
 * or park-duration buckets. The sales reports first set the database session time zone to the
 * user's zone. They then run grouped native SQL over purchase payments, or a repository query, and
 * wrap the rows into SaleReport or SaleReportByPdm. Every public method returns an empty result
 * without querying when the pdm collection is empty.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.DateTimeUtils;
import de.melnoto.pcontrol.utils.OccurenceCounter;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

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
 * Spring registers this as a repository bean, and the read-only transactions on the report methods
 * keep the persistence context open while the repository streams are consumed.
 */
@Repository
class PaymentReportService {

	@PersistenceContext
	private EntityManager entityManager;
	@Autowired
	private I18nService i18nService;
	@Autowired
	private PaymentReportRepository paymentReportRepository;

	/**
	 * Renders the LocalDateTime bounds as timestamp literals without zone or fraction, so the
	 * database reads them in the session time zone that SET LOCAL sets.
	 */
	private static final DateTimeFormatter postgresDateTimeForamtter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Returns one collector per currency, in the key order of transactionCounter.asMapByCount().
	 * Rows bucket the user-local time of day by timeStep, and columns bucket the amount by
	 * valueStep.
	 */
	@Transactional(readOnly = true)
	public Map<String, TransactionCollectror<LocalTime, BigDecimal>> calculateAmount(OffsetDateTime from, OffsetDateTime to, Collection<Pdm> pdms,
			Collection<PaymentType> paymentTypes, Collection<PaymentReason> paymentReasons, Duration timeStep, BigDecimal valueStep) {

		// Any empty filter collection makes the result empty, so the repository is never asked to
		// match an empty list.
		if (pdms.isEmpty() || paymentTypes.isEmpty() || paymentReasons.isEmpty()) {
			return Collections.emptyMap();
		}

		CategoryStrategy<LocalTime> rowCategoryStrategy = new TimeCategoryStrategy(timeStep);
		CategoryStrategy<BigDecimal> colCategoryStrategy = new CurrencyCategoryStrategy(valueStep);

		Map<String, TransactionCollectror<LocalTime, BigDecimal>> collectors = new HashMap<>();
		OccurenceCounter<String> transactionCounter = new OccurenceCounter<>();

		// try-with-resources closes the repository stream even if a collector throws while
		// consuming it.
		try (Stream<PaymentTransaction> tansactionData = paymentReportRepository.streamPaymentsForAmountReport(pdms, from, to, paymentReasons, paymentTypes);) {
			ZoneId userTimeZone = i18nService.userTimeZoneId();
			tansactionData.forEach(pt -> {
				// Detaching each entity once it is read keeps the persistence context from
				// accumulating every streamed transaction.
				entityManager.detach(pt);
				// The pdm time is an instant, so it is shifted to the user's zone before the time
				// of day is taken. For example, 23:30 at UTC+0 becomes 00:30 for a UTC+1 user and
				// falls into that bucket.
				LocalTime userTime = pt.getId().getPdmTime().atZoneSameInstant(userTimeZone).toLocalTime();
				// The first transaction in a currency creates its collector, and all collectors
				// share the same two strategy instances.
				collectors.computeIfAbsent(pt.getCurrency(), cs -> new TransactionCollectror<>(rowCategoryStrategy, colCategoryStrategy));
				TransactionCollectror<LocalTime, BigDecimal> collector = collectors.get(pt.getCurrency());
				collector.addData(userTime, pt.getAmount());
				// The per-currency count is used only to order the returned map.
				transactionCounter.increment(pt.getCurrency());
			});

			// LinkedHashMap keeps the histogram's key order, which a HashMap would lose.
			Map<String, TransactionCollectror<LocalTime, BigDecimal>> sortedCollectors = new LinkedHashMap<>();
			Map<String, Integer> transactionHistogram = transactionCounter.asMapByCount();
			for (String currency : transactionHistogram.keySet()) {
				sortedCollectors.put(currency, collectors.get(currency));
			}

			return sortedCollectors;
		}
	}

	/**
	 * Returns a single collector across all currencies. Rows are the user-local start time of
	 * parking, and columns are the park duration bucketed by valueStep.
	 */
	@Transactional(readOnly = true)
	public TransactionCollectror<LocalTime, Duration> calculateDuration(OffsetDateTime from, OffsetDateTime to, Collection<Pdm> pdms,
			Collection<PaymentType> paymentTypes, Collection<PaymentReason> paymentReasons, Duration timeStep, Duration valueStep) {

		CategoryStrategy<LocalTime> rowCategoryStrategy = new TimeCategoryStrategy(timeStep);
		CategoryStrategy<Duration> colCategoryStrategy = new DurationCategoryStrategy(valueStep);

		// The strategies are built before this check so that even the empty collector carries the
		// requested step sizes.
		if (pdms.isEmpty() || paymentTypes.isEmpty() || paymentReasons.isEmpty()) {
			return new TransactionCollectror<>(rowCategoryStrategy, colCategoryStrategy);
		}

		TransactionCollectror<LocalTime, Duration> collector = new TransactionCollectror<>(rowCategoryStrategy, colCategoryStrategy);

		ZoneId userTimeZoneId = i18nService.userTimeZoneId();
		try (Stream<PaymentTransaction> paymentDataStream = paymentReportRepository.streamPaymentsForDurationReport(pdms, from, to, paymentReasons,
				paymentTypes);) {
			paymentDataStream.forEach(pt -> {
				entityManager.detach(pt);
				// The duration runs from the pdm time to the park end time, for example 10:00 to
				// 11:30 gives 90 minutes; an end before the start gives a negative duration.
				Duration parkDuration = Duration.between(pt.getId().getPdmTime(), pt.getParkEndTime());
				LocalTime locParkStart = DateTimeUtils.toLocalDateTime(pt.getId().getPdmTime(), userTimeZoneId).toLocalTime();
				collector.addData(locParkStart, parkDuration);
			});
		}
		return collector;
	}

	/**
	 * Counts purchase payments per time category and hour, and sums their amounts per time
	 * category and currency. The from bound is inclusive, the to bound exclusive, and both are
	 * read as local times in the user's zone.
	 */
	@Transactional(readOnly = true)
	public SaleReport calculateSales(LocalDateTime from, LocalDateTime to, Collection<Pdm> pdms, Class<? extends SaleReportRowCategory> timeGroupingClass) {

		// The empty report has inverted bounds, so enumerating all categories for it yields none.
		if (pdms.isEmpty()) {
			return new SaleReport(timeGroupingClass);
		}
		Set<Integer> pdmIds = pdms.stream().map(Pdm::getId).collect(Collectors.toSet());

		// Date parts extracted by the queries below are evaluated in the user's time zone
		ZoneId userTimeZoneId = i18nService.userTimeZoneId();
		// SET LOCAL lasts only until the current transaction ends, so it must run inside this
		// transaction and before both queries.
		entityManager.createNativeQuery("SET LOCAL TIME ZONE '" + userTimeZoneId.toString() + "'").executeUpdate();

		// Both queries select these two group columns first, which is why index 0 and 1 of every
		// result row hold the major and minor group values.
		StringBuilder qsbGroups = new StringBuilder();
		// ISOYEAR is paired with ISO WEEK so that days at the turn of the year that belong to week
		// 52, 53 or 1 of a neighbouring ISO year get that ISO year.
		if (SaleReportRowCategoryYearWeek.class.equals(timeGroupingClass)) {
			qsbGroups.append("(CAST (EXTRACT(ISOYEAR FROM pay_ts) AS INTEGER)) AS res_group_major, ");
			qsbGroups.append("(CAST (EXTRACT(WEEK FROM pay_ts) AS INTEGER)) AS res_group_minor, ");
		} else if (SaleReportRowCategoryYearMonth.class.equals(timeGroupingClass)) {
			qsbGroups.append("(CAST (EXTRACT(YEAR FROM pay_ts) AS INTEGER)) AS res_group_major, ");
			qsbGroups.append("(CAST (EXTRACT(MONTH FROM pay_ts) AS INTEGER)) AS res_group_minor, ");
		} else if (SaleReportRowCategoryYearQuater.class.equals(timeGroupingClass)) {
			qsbGroups.append("(CAST (EXTRACT(YEAR FROM pay_ts) AS INTEGER)) AS res_group_major, ");
			qsbGroups.append("(CAST (EXTRACT(QUARTER FROM pay_ts) AS INTEGER)) AS res_group_minor, ");
		} else if (SaleReportRowCategoryQuaterDow.class.equals(timeGroupingClass)) {
			// The minor value is ISODOW, 1 for Monday through 7 for Sunday, matching the numbering
			// that DayOfWeek.of expects.
			qsbGroups.append("(CAST (EXTRACT(QUARTER FROM pay_ts) AS INTEGER)) AS res_group_major, ");
			qsbGroups.append("(CAST (EXTRACT(ISODOW FROM pay_ts) AS INTEGER)) AS res_group_minor, ");
		} else {
			// Any other category class fails here before a query is sent.
			throw new IllegalStateException("Unsupported time category " + timeGroupingClass.getName());
		}

		// Each row is major, minor, hour, count; COUNT is cast to INTEGER so the (int) casts below
		// apply to every column.
		@SuppressWarnings("unchecked")
		List<Object[]> dbResultSaleCounts = entityManager.createNativeQuery(
				"SELECT " + qsbGroups.toString() + "(CAST (EXTRACT(HOUR FROM pay_ts) AS INTEGER)) res_hour_of_day, (CAST (COUNT (*) AS INTEGER)) as res_payment_count"
						+ " FROM control.payment WHERE pdm_id IN (:pdmIds) AND pay_ts >= '" + from.format(postgresDateTimeForamtter)
						+ "' AND pay_ts < '" + to.format(postgresDateTimeForamtter) + "' AND pay_reason = '" + PaymentReason.PURCHASE.name()
						+ "' GROUP BY res_group_major, res_group_minor, res_hour_of_day ORDER BY res_group_major, res_group_minor, res_hour_of_day")
				.setParameter("pdmIds", pdmIds).getResultList();

		// TreeBasedTable orders rows by the categories' compareTo and columns by hour.
		Table<SaleReportRowCategory, Integer, Integer> saleCounts = TreeBasedTable.create();
		for (Object[] objects : dbResultSaleCounts) {
			int groupPrimary = (int) objects[0];
			int groupSecondary = (int) objects[1];
			int hour = (int) objects[2];
			int count = (int) objects[3];

			try {
				// getConstructor finds only public constructors, so every category class needs a
				// public (int, int) constructor. Separately built categories must be equal for
				// their hours to land in one row.
				SaleReportRowCategory groupping = timeGroupingClass.getConstructor(int.class, int.class).newInstance(groupPrimary, groupSecondary);
				saleCounts.put(groupping, hour, count);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
					| SecurityException e) {
				throw new IllegalStateException("Cannot create time category", e);
			}
		}

		// Each row is major, minor, currency code, sum of amounts.
		@SuppressWarnings("unchecked")
		List<Object[]> dbResultSaleValues = entityManager
				.createNativeQuery("SELECT " + qsbGroups.toString()
						+ " currency as res_currency, SUM (amount) as res_payment_amount FROM control.payment WHERE pdm_id IN (:pdmIds) AND pay_ts >= '"
						+ from.format(postgresDateTimeForamtter) + "' AND pay_ts < '" + to.format(postgresDateTimeForamtter) + "' AND pay_reason = '"
						+ PaymentReason.PURCHASE.name()
						+ "' GROUP BY res_group_major, res_group_minor, res_currency ORDER BY res_group_major, res_group_minor, res_currency")
				.setParameter("pdmIds", pdmIds).getResultList();

		Table<SaleReportRowCategory, String, BigDecimal> saleValues = TreeBasedTable.create();
		for (Object[] objects : dbResultSaleValues) {
			// Despite the names, these hold the major and minor group values of whatever grouping
			// was chosen.
			int year = (int) objects[0];
			int week = (int) objects[1];
			String currencyCode = (String) objects[2];
			BigDecimal value = (BigDecimal) objects[3];

			// Categories whose sum is zero get no cell; getTicketValue still reports ZERO for
			// them.
			if (BigDecimal.ZERO.compareTo(value) == 0) {
				continue;
			}

			try {
				SaleReportRowCategory groupping = timeGroupingClass.getConstructor(int.class, int.class).newInstance(year, week);
				saleValues.put(groupping, currencyCode, value);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
					| SecurityException e) {
				throw new IllegalStateException("Cannot create time category", e);
			}
		}

		return new SaleReport(saleCounts, saleValues, from.toLocalDate(), to.toLocalDate(), timeGroupingClass);
	}

	/**
	 * from and to are read in the user's time zone, as by the other reports.
	 */
	public SaleReportByPdm calculateSalesByPdm(LocalDateTime from, LocalDateTime to, Collection<Pdm> pdms) {
		// An empty pdm collection returns an empty report without touching the session time zone.
		if (pdms.isEmpty()) {
			return new SaleReportByPdm();
		}

		ZoneId userTimeZoneId = i18nService.userTimeZoneId();
		// Sets the session zone for the rest of the transaction, as calculateSales does.
		entityManager.createNativeQuery("SET LOCAL TIME ZONE '" + userTimeZoneId.toString() + "'").executeUpdate();

		// The local bounds are turned into offsets in the user's zone, so the repository receives
		// instants.
		List<SalesByPdmDto> dbResultSaleValues = paymentReportRepository.ticketSalePerPdm(pdms, DateTimeUtils.toOffsetDateTime(from, userTimeZoneId),
				DateTimeUtils.toOffsetDateTime(to, userTimeZoneId), PaymentReason.PURCHASE);

		SaleReportByPdm report = new SaleReportByPdm();
		// Each DTO fills one cell keyed by year, week, pdm and hour; a repeated key overwrites the
		// earlier count.
		dbResultSaleValues.forEach(obj -> report.addRow(obj.getCalYear(), obj.getCalWeek(), obj.getCalHour(), obj.getPdmId(), obj.getTicCount()));
		return report;
	}
}
