/*
 * Represents one ISO week as a sortable report row category wrapping a threeten-extra YearWeek,
 * plus a generator listing every week an inclusive date range touches. Equality, hash and order
 * follow the wrapped value, so all days of a week collapse into one TreeSet entry sorted
 * chronologically. compareTo throws for any other category class, so a set holds one kind only.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.threeten.extra.YearWeek;

class SaleReportRowCategoryYearWeek extends SaleReportRowCategory {
	
	private YearWeek delegate;
	
	public SaleReportRowCategoryYearWeek(int weekBasedYear, int week) {
        delegate = YearWeek.of(weekBasedYear, week);
    }
	
	@Override
	public int compareTo(SaleReportRowCategory o) {
		if(getClass().equals(o.getClass())) {
			SaleReportRowCategoryYearWeek other = (SaleReportRowCategoryYearWeek)o;
			return delegate.compareTo(other.delegate);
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
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SaleReportRowCategoryYearWeek other = (SaleReportRowCategoryYearWeek) obj;
        if (delegate == null) {
            if (other.delegate != null)
                return false;
        } else if (!delegate.equals(other.delegate))
            return false;
        return true;
    }
	
	@Override
    public String toString() {
        return delegate.toString();
    }
	
	@Override
    public String toLocaleString(Locale locale) {
        // Shows the week-based year and week number; the locale argument is not used.
        return delegate.getYear() + " - " + delegate.getWeek();
    }
	
	public static Set<SaleReportRowCategory> generateCategoriesBetween(LocalDate from, LocalDate to) {
	    Set<SaleReportRowCategory> yearWeeks = new TreeSet<>();
        // Walks the inclusive range day by day; if from is after to, the set is empty.
        for (LocalDate now = from; !now.isAfter(to); now = now.plusDays(1)) {
        	// The week-based year is used instead of the calendar year because some early January
        	// days belong to the last week of the previous week-based year; pairing them with the
        	// calendar year would give a wrong week.
        	int weekBasedYear = now.get(WeekFields.ISO.weekBasedYear());
        	int weekNumber = now.get(WeekFields.ISO.weekOfWeekBasedYear());
            yearWeeks.add(new SaleReportRowCategoryYearWeek(weekBasedYear, weekNumber));
        }
        return yearWeeks;
    }
}
