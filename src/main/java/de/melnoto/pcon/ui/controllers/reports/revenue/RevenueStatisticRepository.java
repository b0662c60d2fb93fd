package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcon.ui.services.SecurityService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Tuple;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Year;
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableLong;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Performs statistic queries.
 */
@Repository
public class RevenueStatisticRepository {
	/**
	 * Entity manager.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * I18n service.
	 */
	@Autowired
	private I18nService i18nService;

	/**
	 * Security service.
	 */
	@Autowired
	private SecurityService securityService;

	/**
	 * Returns a revenue by period report. The grouping parameter can be one of
	 * "YEAR" (annual), "MONTH" (monthly), "WEEK" (weekly), "DAY" (daily).
	 * @param from Start date and time of revenue report.
	 * @param to End date and time of revenue report.
	 * @param paymentTypes Selects the payment types to include in the result.
	 * @param pdms Desired pdms to query.
	 * @param grouping Type of grouping. Can be one of {@code YEAR},
	 *            {@code MONTH}, {@code WEEK}, {@code DAY}; any other value
	 *            groups by year.
	 * @return List of table rows. Each row represents a payment type and
	 *         payment reason related to currencyString, pdm and period.
	 */
	@Transactional(readOnly = true)
	public List<RevenueByPeriod> revenueByPeriod(OffsetDateTime from,
			OffsetDateTime to, Collection<PaymentType> paymentTypes,
			Collection<Pdm> pdms, String grouping) {
		// validate input parameters
		if (pdms.isEmpty()) {
			// No PDMs: returns before the session time zone is set or any query runs.
			return Collections.emptyList();
		}

		// setup query and fill result list
		entityManager.createNativeQuery("SET LOCAL TIME ZONE '"
				+ i18nService.userTimeZoneId().toString() + "'").executeUpdate();
		// The SET LOCAL above only holds for the current transaction, which comes from
		// @Transactional. The extract calls below therefore split years, weeks, months and days in
		// the user's time zone.
		String groupCriterium;
		String yearCriterium = "extract(year from pt.pdmTime)";
		// toUpperCase makes the match case-insensitive, and a null grouping throws. The label
		// switch below uses the same values and must stay in step with this one.
		switch (grouping.toUpperCase()) {
		case "DAY":
			// Day of year, 1 to 366, cast to integer. LocalDate.ofYearDay rebuilds the date from
			// it together with the year column.
			groupCriterium = "sql('extract(doy from ?)::integer', pt.pdmTime)";
			break;

		case "WEEK":
			// The week number is paired with the week's own ISO year, so first days of January
			// that carry week 52 or 53 stay with the previous year.
			groupCriterium = "extract(week from pt.pdmTime)";
			yearCriterium = "sql('extract(isoyear from ?)::integer', pt.pdmTime)";
			break;

		case "MONTH":
			groupCriterium = "extract(month from pt.pdmTime)";
			break;

		case "YEAR":
		// Any unrecognised value groups by year.
		default:
			groupCriterium = "extract(year from pt.pdmTime)";
		}
		// %1$s places the same period expression in SELECT, GROUP BY and ORDER BY, so all three
		// agree. Ordering by year and period keeps each period's rows together.
		String query = """
				SELECT   \
				%2$s as year,   \
				%1$s as groupNr,   \
				pt.paymentType as paymentTypeExt,   \
				pt.currencyString as currencyString,   \
				pdm as pdm,   \
				pt.paymentReason as paymentReason,   \
				sum(pt.amount) as amount \
				FROM PaymentTransaction pt \
				JOIN pt.pdm pdm \
				JOIN pdm.zone.area area \
				WHERE pt.pdmTime >= :timeFrom   \
				and pt.pdmTime < :timeTo   \
				and pdm in (:pdms)   \
				and pt.paymentType in (:paymentTypes) \
				GROUP by   \
				%2$s,   \
				%1$s,   \
				pt.paymentType,   \
				pdm,   \
				pt.currencyString,   \
				pt.paymentReason \
				ORDER BY   \
				%2$s,   \
				%1$s,   \
				pt.currencyString,   \
				pdm,   \
				pt.paymentType,   \
				pt.paymentReason""".formatted(groupCriterium, yearCriterium);
		// from is inclusive and to is exclusive.
		List<Tuple> qResult = entityManager.createQuery(query, Tuple.class)
				.setParameter("timeFrom", from).setParameter("timeTo", to)
				.setParameter("pdms", pdms)
				.setParameter("paymentTypes", paymentTypes).getResultList();

		// convert query result list into revenue entries
		int periodOrder = 0;
		RevenueByPeriod currentEntry = null;
		List<RevenueByPeriod> revenueMap = new LinkedList<>();
		// Empty, so the first tuple always opens an entry.
		String lastEntryId = "";
		for (Tuple resValues : qResult) {
			int year = resValues.get("year", Integer.class);
			int groupNr = resValues.get("groupNr", Integer.class);
			PaymentType paymentType = resValues.get("paymentTypeExt",
					PaymentType.class);
			String currencyString = resValues.get("currencyString",
					String.class);
			Pdm pdm = resValues.get("pdm", Pdm.class);
			PaymentReason paymentReason = resValues.get("paymentReason",
					PaymentReason.class);
			BigDecimal sum = resValues.get("amount", BigDecimal.class);
			// detect group change
			String currentEntryId = String.format("%d/%d/%s/%d/%s", year,
					groupNr, currencyString, pdm.getId(), paymentType);
			// The key holds every GROUP BY column except the reason, so the tuples of one period,
			// pdm, currency and type fill one entry, each reason's sum in its amount.
			if (!currentEntryId.equals(lastEntryId)) {
				lastEntryId = currentEntryId;
				// currencyString/year/payType changes -> move to next entry
				if (currentEntry != null) {
					revenueMap.add(currentEntry);
				}
				// Counts entries, not periods, so the order follows the query rows: 0, 1, 2, ...
				currentEntry = new RevenueByPeriod(periodOrder++);
				// DAY gives a localized short date and YEAR gives the year alone. WEEK and MONTH
				// give year/number, e.g. 2023/7. An unrecognised grouping was grouped by year, so
				// its label repeats the year, e.g. 2023/2023.
				switch (grouping.toUpperCase()) {
				case "DAY":
					currentEntry.setPeriodLabel(i18nService.formatDate(
							FormatStyle.SHORT,
							LocalDate.ofYearDay(year, groupNr)));
					break;

				case "YEAR":
					currentEntry.setPeriodLabel(Integer.toString(year));
					break;

				default:
					currentEntry.setPeriodLabel(year + "/" + groupNr);
				}
				currentEntry.setCurrencyString(currencyString);
				currentEntry.setPdm(pdm);
				currentEntry.setPaymentType(paymentType);
			}
			// map row values to entry; reasons sharing one amount are added up
			switch (paymentReason) {
			// Purchases and permit extensions both go into revenue.
			case PURCHASE:
			case PERMIT_EXTENSION:
				currentEntry.setRevenue(currentEntry.getRevenue().add(sum));
				break;

			case RECHARGING:
				currentEntry.setRecharging(currentEntry.getRecharging().add(sum));
				break;

			// Failed payments are shown together with cancellations.
			case PAYMENT_FAILED:
			case CANCEL:
				currentEntry.setCanceled(currentEntry.getCanceled().add(sum));
				break;

			case RECONCILIATION:
				currentEntry.setReconciliation(currentEntry.getReconciliation().add(sum));
				break;

			// Every RTP variant goes into the single rtp amount.
			case RTP:
			case RTP_LOGON:
			case RTP_LOGOFF:
			case RTP_FORCED_LOGOFF:
			case RTP_EXTRINSIC_LOGOFF:
				currentEntry.setRtp(currentEntry.getRtp().add(sum));
				break;

			case PENALTY:
				currentEntry.setPenalty(currentEntry.getPenalty().add(sum));
				break;

			case JETON:
				currentEntry.setJeton(currentEntry.getJeton().add(sum));
				break;

			// Any other reason adds nothing. An entry with only such reasons is still added, and
			// its isEmpty returns true.
			default:
				break;
			}
		}
		// write last row
		if (currentEntry != null) {
			// The last entry is never followed by a key change, so it is added here.
			revenueMap.add(currentEntry);
		}

		return revenueMap;
	}

	/**
	 * Returns the sales of the passed PDMs filtered by from and to date.
	 * @param pdms List of selected pdms.
	 * @param from From date and time (inclusive).
	 * @param to To date and time (exclusive).
	 * @param paymentReasons Desired reasons of payments to include in result
	 *            list.
	 * @param paymentTypes Desired payment types to include in result
	 *            list.
	 * @return List of summaries. Each row represents a pdm and currency string
	 *         used.
	 */
	@Transactional(readOnly = true)
	public List<RevenueByPdmDm> byPdm(Collection<Pdm> pdms,
			OffsetDateTime from, OffsetDateTime to,
			Collection<PaymentReason> paymentReasons,
			Collection<PaymentType> paymentTypes) {
		// Rows are built through RevenueByPdmDm's constructor by class name, so its parameters
		// must match the order (pdm, sum, currency). There is one row per PDM and currency, with
		// PDMs in descending order.
		return entityManager
				.createQuery("""
						SELECT new %s(pdm, SUM(pt.amount), pt.currencyString)
						FROM PaymentTransaction pt
						JOIN pt.pdm pdm
						WHERE pdm in (:pdms)
						  AND pt.pdmTime >= :timeFrom
						  AND pt.pdmTime < :timeTo
						  AND pt.paymentType in (:paymentTypes)
						  AND pt.paymentReason in (:paymentReasons)
						GROUP BY pdm, pt.currencyString
						ORDER BY pdm DESC"""
						.formatted(RevenueByPdmDm.class.getName()),
						RevenueByPdmDm.class)
				.setParameter("pdms", pdms).setParameter("timeFrom", from)
				.setParameter("timeTo", to)
				.setParameter("paymentTypes", paymentTypes)
				.setParameter("paymentReasons", paymentReasons)
				.getResultList();
	}

	/**
	 * Creates a DTO containing data of end of day report.
	 * @param pdms List of selected pdms.
	 * @param from From date and time.
	 * @param to To date and time.
	 * @param paymentReasons Desired payment reasons.
	 * @return DTO containing the report.
	 */
	@Transactional(readOnly = true)
	public EndOfDayReportDm byEndOfDay(Collection<Pdm> pdms,
			OffsetDateTime from, OffsetDateTime to,
			Collection<PaymentReason> paymentReasons) {
		// check if list of PDMs is empty
		if (pdms.isEmpty()) {
			// Returns an empty report, with no rows and null payment types and currencies.
			return new EndOfDayReportDm();
		}

		// query data for report
		// set DB session time zone
		ZoneId userTimeZoneId = i18nService.userTimeZoneId();
		// Valid for the current transaction only. cast(pdmTime as date) below then cuts days at
		// the user's midnight.
		entityManager.createNativeQuery(
				"SET LOCAL timezone to '" + userTimeZoneId.toString() + "'")
				.executeUpdate();

		// Query to read payments - sums by: date, payment mode, payment reason
		// and currencyString.
		List<Tuple> endOfDayData = entityManager.createQuery("""
				SELECT   \
				cast(pt.pdmTime as date), pt.paymentType, pt.paymentReason, count(*), sum(pt.amount), pt.currencyString \
				FROM PaymentTransaction pt \
				WHERE   \
				pt.paymentReason in (:paymentReasons)   \
				and pt.pdmTime >= :from   \
				and pt.pdmTime < :to   \
				and pt.pdm in (:pdms) \
				GROUP BY   \
				cast(pt.pdmTime as date),   \
				pt.paymentType,   \
				pt.currencyString,   \
				pt.paymentReason \
				ORDER BY   \
				cast(pt.pdmTime as date),   \
				pt.paymentReason,   \
				pt.currencyString,   \
				pt.paymentType""", Tuple.class)
				.setParameter("paymentReasons", paymentReasons)
				.setParameter("from", from).setParameter("to", to)
				.setParameter("pdms", pdms).getResultList();

		// The query orders by date, reason, currency and type. Tuples sharing date, reason and
		// currency are therefore adjacent and fill one report row with all their payment types.
		EndOfDayReportDm report = new EndOfDayReportDm();

		// keep track of used data for report model
		Set<PaymentType> usedPaymentTypeSet = new HashSet<>();
		Map<String, MutableLong> usedCurrencyStringMap = new HashMap<>();

		// map results from DB to report data structures
		EndOfDayRowDm repRow = null;
		// Empty, so the first tuple always creates a row, and repRow is set before createItem is
		// first reached.
		String lastRowBase = "";
		for (Tuple dbRow : endOfDayData) {
			// extract values from DB query result
			LocalDate date = dbRow.get(0, Date.class).toLocalDate();
			PaymentType paymentType = dbRow.get(1, PaymentType.class);
			PaymentReason paymentReason = dbRow.get(2, PaymentReason.class);
			// count(*) arrives as Long and is widened to BigInteger to match the item counts.
			BigInteger nrOfPayments = BigInteger
					.valueOf(dbRow.get(3, Long.class));
			BigDecimal amount = dbRow.get(4, BigDecimal.class);
			String currencyString = dbRow.get(5, String.class);

			// update data for model
			usedPaymentTypeSet.add(paymentType);
			// Counts tuples, not payments. A currency used by three payment types on one day adds
			// 3.
			usedCurrencyStringMap
					.computeIfAbsent(currencyString,
							currency -> new MutableLong(0L))
					.increment();

			// check if a new report row has to be created
			String thisRowBase = date.toString() + paymentReason.toString()
					+ currencyString;
			// Date, reason and currency are joined without a separator to form the row key.
			if (!thisRowBase.equals(lastRowBase)) {
				// a new report row begins
				repRow = report.createReportRow();
				repRow.setDate(date);
				repRow.setPaymentReason(paymentReason);
				repRow.setCurrencyString(currencyString);
			}

			// map payment type data model
			EndOfDayItemDm repItem = repRow.createItem(paymentType);
			// Count and amount go into this payment type's item within the current row.
			repItem.setCount(nrOfPayments);
			repItem.setAmount(amount);

			// update data model
			lastRowBase = thisRowBase;
		}

		// set payment types in correct order to report model
		List<PaymentType> usedPaymentTypes = usedPaymentTypeSet.stream()
				.sorted(i18nService.comparingString(
						p -> i18nService.getEnumLocalText(p)))
				.collect(Collectors.toList());
		// set headers of collected data to report model
		report.setPaymentTypes(usedPaymentTypes);

		// Sorted ascending by tuple count, so the least used currency comes first. Ties follow
		// HashMap key order, which is not fixed.
		List<String> currenciesByFrequency = usedCurrencyStringMap.keySet()
				.stream().sorted((c1, c2) -> usedCurrencyStringMap.get(c1)
						.compareTo(usedCurrencyStringMap.get(c2)))
				.collect(Collectors.toList());
		report.setCurrencyStrings(currenciesByFrequency);

		return report;
	}

	/**
	 * Sums up the sales of a PDM.
	 * @param pdms List of selected PDM.
	 * @param from from date and time.
	 * @param to to date and time.
	 * @param paymentReasons used payment reasons.
	 * @return List with summaries.
	 */
	@Transactional(readOnly = true)
	public List<SummaryRowDm> bySummary(Collection<Pdm> pdms,
			OffsetDateTime from, OffsetDateTime to,
			Collection<PaymentReason> paymentReasons) {
		// The lower bound is inclusive here (>= :from), so a payment exactly at from is summed.
		// The constructor parameters must match the order (pdm, currency, type, sum, count).
		return entityManager
				.createQuery("""
						select new %s(pdm, pt.currencyString, pt.paymentType, sum(pt.amount), count(*))
						from PaymentTransaction pt
						join pt.pdm pdm
						where
						  pdm in (:pdms)
						  and pt.pdmTime >= :from
						  and pt.pdmTime < :to
						  and pt.paymentReason in (:paymentReasons)
						group by pt.currencyString, pt.paymentType, pdm
						order by pdm"""
						.formatted(SummaryRowDm.class.getName()),
						SummaryRowDm.class)
				.setParameter("pdms", pdms).setParameter("from", from)
				.setParameter("to", to)
				.setParameter("paymentReasons", paymentReasons)
				.getResultList();
	}

	/**
	 * Creates a statistic stream containing the sales grouped by currency
	 * and payment mode for passed PDMs.
	 * @param pdms PDMs to select.
	 * @param from From date and time.
	 * @param to To date and time.
	 * @param paymentReasons List of reasons to include in result list.
	 * @return List of revenue per currency and payment mode.
	 */
	@Transactional(readOnly = true)
	public List<RevenueByPaymentTypeRowDm> byPaymentType(Collection<Pdm> pdms,
			OffsetDateTime from, OffsetDateTime to,
			Collection<PaymentReason> paymentReasons) {
		// validate input parameters
		if (pdms.isEmpty()) {
			// Returns an immutable empty list without querying.
			return List.of();
		}
		// query sales
		String query = """
				SELECT new %s(sum(pt.amount), pt.currencyString, pt.paymentType)
				FROM PaymentTransaction pt
				WHERE pt.pdm in (:pdms)
					AND pt.pdmTime >= :timeFrom
					AND pt.pdmTime < :timeTo
					AND pt.paymentReason in (:paymentReasons)
				GROUP BY pt.paymentType, pt.currencyString
				ORDER BY currencyString, paymentType"""
				.formatted(RevenueByPaymentTypeRowDm.class.getName());
		// Each row is built by RevenueByPaymentTypeRowDm's constructor, so its parameters must
		// match the order (amount, currency, type). Rows are ordered by currency, then type.
		List<RevenueByPaymentTypeRowDm> reult = entityManager
				.createQuery(query, RevenueByPaymentTypeRowDm.class)
				.setParameter("pdms", pdms)
				.setParameter("timeFrom", from)
				.setParameter("timeTo", to)
				.setParameter("paymentReasons", paymentReasons)
				.getResultList();

		return reult;
	}

	/**
	 * Sales per currency and month, limited to PDMs in areas that list the current user. Each
	 * currency map holds every month from start to end, with ZERO where nothing was sold.
	 */
	@Transactional(readOnly = true)
	public Map<String, Map<YearMonth, BigDecimal>> getMonthlySummaryByPaymentReason(
			Collection<Pdm> pdms, Collection<PaymentReason> paymentReasons,
			YearMonth startYearMonth, YearMonth endYearMonth) {
		if (pdms.isEmpty()) {
			// Immutable empty map, and no months are filled in this case.
			return Map.of();
		}

		/* map year and month to date and time in user time zone */
		OffsetDateTime startDateTime = ZonedDateTime.of(
				LocalDateTime.of(startYearMonth.getYear(),
						startYearMonth.getMonth(), 1, 0, 0, 0),
				i18nService.userTimeZoneId()).toOffsetDateTime();

		// e.g. February of a leap year has 29 days, so the range ends on the 29th at 23:59:59 in
		// the user's zone.
		int lengthOfEndMonth = endYearMonth.getMonth()
				.length(Year.isLeap(endYearMonth.getYear()));
		OffsetDateTime endDateTime = ZonedDateTime
				.of(LocalDateTime.of(endYearMonth.getYear(),
						endYearMonth.getMonth(), lengthOfEndMonth, 23, 59, 59),
						i18nService.userTimeZoneId())
				.toOffsetDateTime();

		/* define query */
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(
				"select currencyString, year(pdmTime) as year, month(pdmTime) as month, sum(amount) as sales ");
		queryBuilder.append("from PaymentTransaction ");
		queryBuilder.append("where pdm in (:pdms) ");
		// A second filter besides :pdms: the PDM's area must list the current user.
		queryBuilder
				.append("and :user in elements (pdm.zone.area.users) ");
		queryBuilder.append("and paymentReason in (:paymentReasons) ");
		// Both bounds are inclusive here.
		queryBuilder.append("and pdmTime >= :startDate and pdmTime <= :endDate ");
		queryBuilder
				.append("group by currencyString, year(pdmTime), month(pdmTime) ");
		queryBuilder.append("order by year, month");

		/* execute query */
		List<Object[]> resultObjects = entityManager
				.createQuery(queryBuilder.toString())
				.setParameter("pdms", pdms)
				.setParameter("user",
						securityService.getCurrentUser())
				.setParameter("paymentReasons", paymentReasons)
				.setParameter("startDate", startDateTime)
				.setParameter("endDate", endDateTime).getResultList();

		/* map result to data structure */
		Map<String, Map<YearMonth, BigDecimal>> result = new TreeMap<>();
		// foreach result
		for (Object[] row : resultObjects) {
			// extract row data
			String currencyString = (String) row[0];
			// year() and month() are read as Integer, with month 1 to 12.
			YearMonth yearMonth = YearMonth.of((Integer) row[1],
					(Integer) row[2]);
			BigDecimal sales = (BigDecimal) row[3];

			// select currency map
			Map<YearMonth, BigDecimal> currencyMap;
			if (result.containsKey(currencyString)) {
				currencyMap = result.get(currencyString);
			} else {
				// The TreeMap keeps months in chronological order.
				currencyMap = new TreeMap<>();
				result.put(currencyString, currencyMap);
			}
			// write data to currency map
			currencyMap.put(yearMonth, sales);
		}
		// check and create valid map for empty result set
		if (result.keySet().isEmpty()) {
			// With no sales, one key from the user's locale currency symbol keeps the result
			// non-empty, so the loop below still yields zero months. Currency.getInstance throws
			// for a locale without a supported country.
			String currencySymbol = Currency
					.getInstance(i18nService.getUserLocale()).getSymbol();
			result.put(currencySymbol, new TreeMap<>());
		}
		// fill to start and end month
		YearMonth currentYearMonth = startYearMonth;
		// Includes both ends: November to January of the next year writes three months. If start
		// is after end, nothing is filled.
		while (!endYearMonth.isBefore(currentYearMonth)) {
			// check and write all currency maps
			for (String currency : result.keySet()) {
				Map<YearMonth, BigDecimal> currencyMap = result.get(currency);
				// write missing date
				if (!currencyMap.containsKey(currentYearMonth)) {
					currencyMap.put(currentYearMonth, BigDecimal.ZERO);
				}
			}
			// advance to next month
			currentYearMonth = currentYearMonth.plusMonths(1);
		}

		return result;
	}
}
