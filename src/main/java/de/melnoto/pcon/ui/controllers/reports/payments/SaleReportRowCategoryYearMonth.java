/*
 * Represents one calendar month as a sortable report row category wrapping a YearMonth, with a
 * static generator that lists every month an inclusive date range touches. Ordering, equality and
 * the hash all come from the wrapped value, so two instances for the same year and month are equal
 * and collapse to one entry in the TreeSet the generator builds. compareTo accepts only another
 * instance of this exact class, so one sorted set must not mix category kinds.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

class SaleReportRowCategoryYearMonth extends SaleReportRowCategory {

    private YearMonth delegate;

    public SaleReportRowCategoryYearMonth(int year, int month) {
        // YearMonth.of throws a DateTimeException for a month outside 1 to 12.
        delegate = YearMonth.of(year, month);
    }

    @Override
    public int compareTo(SaleReportRowCategory o) {
        if (getClass().equals(o.getClass())) {
            SaleReportRowCategoryYearMonth other = (SaleReportRowCategoryYearMonth) o;
            return delegate.compareTo(other.delegate);
        } else {
            // Reached when category subclasses are mixed in one TreeSet, because the set calls
            // compareTo on insertion once it holds an element.
            throw new IllegalStateException(
                    "Types " + getClass().getName() + " and " + o.getClass().getName() + " are not comparable.");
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
        SaleReportRowCategoryYearMonth other = (SaleReportRowCategoryYearMonth) obj;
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
        // Gives the year, a dash and the month's full name in the given locale, for example the
        // year followed by "March" for an English locale.
        return delegate.getYear() + " - " + delegate.getMonth().getDisplayName(TextStyle.FULL, locale);
    }

    public static Set<SaleReportRowCategory> generateCategoriesBetween(LocalDate from, LocalDate to) {
        Set<SaleReportRowCategory> yearMonths = new TreeSet<>();
        // Steps one day at a time from from to to inclusive, so a range covering the last days of
        // one month and the first days of the next adds two categories. The TreeSet drops repeated
        // months and keeps them in chronological order. If from is after to, the loop never runs
        // and the set is empty.
        for (LocalDate now = from; !now.isAfter(to); now = now.plusDays(1)) {
            yearMonths.add(new SaleReportRowCategoryYearMonth(now.getYear(), now.getMonthValue()));
        }
        return yearMonths;
    }
}
