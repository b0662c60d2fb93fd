/*
 * Holds the result of a sales report: ticket counts per time category and hour of day, and summed
 * sale values per time category and currency, plus the report's date bounds and category class.
 * The lookups return zero for missing cells. Category and hour lists either cover only what has
 * data or fill the gaps, the categories through a static generateCategoriesBetween method that the
 * category class provides.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

class SaleReport {

	/**
	 * Rows are time categories, columns are hours of day, and values are ticket counts.
	 */
	private Table<SaleReportRowCategory, Integer, Integer> saleCounts;
	private Table<SaleReportRowCategory, String, BigDecimal> saleValues;
	private LocalDate reportStart;
	private LocalDate reportEnd;
	private Class<? extends SaleReportRowCategory> timeCategoryClass;

	public SaleReport(Table<SaleReportRowCategory, Integer, Integer> saleCounts, Table<SaleReportRowCategory, String, BigDecimal> saleValues, LocalDate reportStart,
			LocalDate reportEnd, Class<? extends SaleReportRowCategory> timeCategoryClass) {
		super();
		this.saleCounts = saleCounts;
		this.saleValues = saleValues;
		this.reportStart = reportStart;
		this.reportEnd = reportEnd;
		this.timeCategoryClass = timeCategoryClass;

	}

	/**
	 * Start MAX and end MIN form an empty range, so getCategories(true) yields nothing.
	 */
	public SaleReport(Class<? extends SaleReportRowCategory> timeCategoryClass) {
		super();
		this.saleCounts = HashBasedTable.create();
		this.saleValues = HashBasedTable.create();
		this.reportStart = LocalDate.MAX;
		this.reportEnd = LocalDate.MIN;
		this.timeCategoryClass = timeCategoryClass;
	}

	@SuppressWarnings("unchecked")
	public Set<SaleReportRowCategory> getCategories(boolean includeEmpty) {
		// The TreeSet orders categories by compareTo, which throws if categories of different
		// classes are mixed.
		TreeSet<SaleReportRowCategory> yearWeeks = new TreeSet<>();
		if (includeEmpty) {
			try {
				// Each category class provides a static generateCategoriesBetween(LocalDate, LocalDate)
				Method m = timeCategoryClass.getMethod("generateCategoriesBetween", LocalDate.class, LocalDate.class);
				// The method is static, so it is invoked with a null receiver.
				Object allCategories = m.invoke(null, reportStart, reportEnd);
				yearWeeks.addAll((Set<? extends SaleReportRowCategory>) allCategories);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new IllegalStateException("Cannot enumerate all categories between " + reportStart + " and " + reportEnd + " for " + timeCategoryClass.getName(), e);
			}
		} else {
			// Rows are taken from both tables, because a category can hold counts while all of its
			// currency sums were zero and dropped.
			yearWeeks.addAll(saleCounts.rowKeySet());
			yearWeeks.addAll(saleValues.rowKeySet());
		}
		return yearWeeks;
	}

	/**
	 * With includeEmpty, every hour between the lowest and highest is included. For example,
	 * counts at hours 7 and 10 give 7, 8, 9 and 10, and an empty table gives only 0.
	 */
	public Set<Integer> calculateUsedHours(boolean includeEmpty) {
		if (includeEmpty) {
			int lowestHour = getLowestHour();
			int highestHour = getHighestHour();
			return IntStream.rangeClosed(lowestHour, highestHour).boxed().collect(Collectors.toCollection(TreeSet::new));
		}
		// Returns the table's live column key view rather than a copy.
		return saleCounts.columnKeySet();
	}

	public int getLowestHour() {
		return saleCounts.columnKeySet().stream().min(Integer::compare).orElse(0);
	}

	public int getHighestHour() {
		return saleCounts.columnKeySet().stream().max(Integer::compare).orElse(0);
	}

	public int getTicketCount(SaleReportRowCategory category, int hour) {
		Integer ticketCount = saleCounts.get(category, hour);
		if (ticketCount == null) {
			return 0;
		} else {
			return ticketCount;
		}
	}

	/**
	 * Totals one hour over all categories; an hour with no counts sums to 0.
	 */
	public int getTicketCount(int hour) {
		return saleCounts.column(hour).values().stream().mapToInt(v -> v).sum();
	}

	/**
	 * The largest single cell count, or 0 when there are no counts.
	 */
	public int getMaxTicketCount() {
		return saleCounts.cellSet().stream().mapToInt(c -> c.getValue()).max().orElse(0);
	}

	public Set<String> getCurrencies() {
		return saleValues.columnKeySet();
	}

	public BigDecimal getTicketValue(SaleReportRowCategory category, String currency) {
		BigDecimal saleValue = saleValues.get(category, currency);
		return saleValue == null ? BigDecimal.ZERO : saleValue;
	}

	public BigDecimal getTicketValue(String currency) {
		// Adds a currency's sums over all categories, starting from ZERO, so an unknown currency
		// gives ZERO.
		return saleValues.column(currency).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
	}
}
