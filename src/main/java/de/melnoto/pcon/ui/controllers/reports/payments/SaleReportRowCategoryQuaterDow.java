/*
 * Sales report row category made of a quarter and an ISO day of week, held in a private QuarterDow
 * pair. Ordering is by quarter and then by day of week, Monday first, and equality and hashing go
 * through that pair. generateCategoriesBetween lists each category reached by the days of an
 * inclusive date range, which is how SaleReport fills in categories that have no sales.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.threeten.extra.Quarter;

class SaleReportRowCategoryQuaterDow extends SaleReportRowCategory {

	private static class QuarterDow implements Comparable<QuarterDow> {
		private Quarter quarter;
		private DayOfWeek dow;

		/**
		 * Quarter.of accepts 1 to 4 and DayOfWeek.of accepts 1 to 7, with 1 meaning Monday; other
		 * values throw DateTimeException.
		 */
		public QuarterDow(int quarter, int isoDow) {
			this.quarter = Quarter.of(quarter);
			this.dow = DayOfWeek.of(isoDow);
		}

		@Override
		public int compareTo(QuarterDow o) {
			// Both are enums, so compareTo follows declaration order: Q1 before Q4, MONDAY before
			// SUNDAY.
			int cmpResult = this.quarter.compareTo(o.quarter);
			if (cmpResult != 0) {
				return cmpResult;
			}
			return this.dow.compareTo(o.dow);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((dow == null) ? 0 : dow.hashCode());
			result = prime * result + ((quarter == null) ? 0 : quarter.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			QuarterDow other = (QuarterDow) obj;
			// Enum constants are singletons, so comparing by identity is enough.
			if (dow != other.dow) {
				return false;
			}
			if (quarter != other.quarter) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			// For example, quarter 2 and Wednesday print as Q2-3.
			return quarter + "-" + dow.getValue();
		}
	}

	private QuarterDow delegate;

	public SaleReportRowCategoryQuaterDow(int quarter, int dow) {
		this.delegate = new QuarterDow(quarter, dow);
	}
	
	
	@Override
	public int compareTo(SaleReportRowCategory o) {
		// Only categories of the same class can be compared, so one sorted set must never mix
		// category classes.
		if (getClass().equals(o.getClass())) {
			SaleReportRowCategoryQuaterDow other = (SaleReportRowCategoryQuaterDow) o;
			return this.delegate.compareTo(other.delegate);
		} else {
			throw new IllegalStateException("Types " + getClass().getName() + " and " + o.getClass().getName() + " are not comparable.");
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((delegate == null) ? 0 : delegate.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SaleReportRowCategoryQuaterDow other = (SaleReportRowCategoryQuaterDow) obj;
		if (delegate == null) {
			if (other.delegate != null) {
				return false;
			}
		} else if (!delegate.equals(other.delegate)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return delegate.toString();
	}
	
	@Override
	public String toLocaleString(Locale locale) {
		// Combines the locale's short quarter name with the full day name, for example a short
		// second-quarter label followed by Wednesday in English.
		return delegate.quarter.getDisplayName(TextStyle.SHORT, locale) + " - " + delegate.dow.getDisplayName(TextStyle.FULL, locale);
	}
	
	/**
	 * Walks every day from from to to, both inclusive, and adds the quarter and weekday of each;
	 * the TreeSet merges repeats. Seven or more days within one quarter give 7 categories, and a
	 * whole year gives 28. If from is after to, the set is empty.
	 */
	public static Set<SaleReportRowCategory> generateCategoriesBetween(LocalDate from, LocalDate to){
		TreeSet<SaleReportRowCategory> yearMonths = new TreeSet<>();
		for (LocalDate now = from; now.isBefore(to) || now.isEqual(to); now = now.plusDays(1) ) {
			// Months 1 to 3 map to Q1, 4 to 6 to Q2, and so on.
			Quarter q = Quarter.ofMonth(now.getMonthValue());
			DayOfWeek dow = now.getDayOfWeek();
			yearMonths.add(new SaleReportRowCategoryQuaterDow(q.getValue(),  dow.getValue()));
		}
		
		return yearMonths;
	}
}
