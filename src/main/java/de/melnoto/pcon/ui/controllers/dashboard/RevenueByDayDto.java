package de.melnoto.pcon.ui.controllers.dashboard;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Projection read by alias. The getter names must match the query's year, month, day, currency and
 * revenue aliases.
 */
public interface RevenueByDayDto {

    int getYear();
    int getMonth();
    int getDay();
    String getCurrency();
    BigDecimal getRevenue();

    /**
     * Not mapped from database result; it is additional logic instead.
     */
    default LocalDate getDate() {
        // LocalDate.of throws if the parts do not form a valid date.
        return LocalDate.of(getYear(), getMonth(), getDay());
    }
}
