/*
 * Represents one calendar quarter as a sortable report row category wrapping a threeten-extra
 * YearQuarter, plus a generator listing every quarter an inclusive date range touches. Equality,
 * hash and order all follow the wrapped value, so days of the same quarter collapse into one
 * TreeSet entry. compareTo throws for any other category class, so a set holds one kind only.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.threeten.extra.YearQuarter;

class SaleReportRowCategoryYearQuater extends SaleReportRowCategory {

    private YearQuarter delegate;

    public SaleReportRowCategoryYearQuater(int year, int quarter) {
        // YearQuarter.of throws a DateTimeException for a quarter outside 1 to 4.
        delegate = YearQuarter.of(year, quarter);
    }

    @Override
    public int compareTo(SaleReportRowCategory o) {
        if (getClass().equals(o.getClass())) {
            SaleReportRowCategoryYearQuater other = (SaleReportRowCategoryYearQuater) o;
            return delegate.compareTo(other.delegate);
        } else {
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
        SaleReportRowCategoryYearQuater other = (SaleReportRowCategoryYearQuater) obj;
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
        // Uses the short localized quarter name after the year and a dash.
        return delegate.getYear() + " - " + delegate.getQuarter().getDisplayName(TextStyle.SHORT, locale);
    }

    public static Set<SaleReportRowCategory> generateCategoriesBetween(LocalDate from, LocalDate to) {
        Set<SaleReportRowCategory> yearMonths = new TreeSet<>();
        // Visits every day of the inclusive range; an empty set comes back when from is after to.
        for (LocalDate now = from; !now.isAfter(to); now = now.plusDays(1)) {
            // YearQuarter.from maps each day to its calendar quarter, so any day in August lands
            // in quarter 3, and the set keeps one entry per quarter.
            YearQuarter yq = YearQuarter.from(now);
            yearMonths.add(new SaleReportRowCategoryYearQuater(yq.getYear(), yq.getQuarterValue()));
        }
        return yearMonths;
    }
}
