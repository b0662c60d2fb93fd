/*
 * Accessors for a currency's sale total per year and month.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import java.math.BigDecimal;

public interface RevenueMonthlySummaryDto {
    String getCurrency();
    Integer getYear();
    Integer getMonth();
    BigDecimal getSale();
}
