/*
 * Holds per-PDM revenue rows together with per-currency totals worked out once when the report is
 * built.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.ui.controllers.model.UiMoney;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UiRevenueByPdmReport {

  private final List<UiRevenueByPdmRow> rows;
  private final List<UiMoney> summary;

  /**
   * The summary is computed from the rows as passed, so later changes to that list do not show in
   * it.
   */
  public UiRevenueByPdmReport(List<UiRevenueByPdmRow> rows) {
    this.rows = rows;
    this.summary = caluculateSummary();
  }

  public static UiRevenueByPdmReport empty() {
    return new UiRevenueByPdmReport(List.of());
  }

  /**
   * Sums revenue by currency code and sorts by code: EUR 10, USD 3 and EUR 5 give [EUR 15, USD 3].
   * Without rows, the summary is empty.
   */
  private List<UiMoney> caluculateSummary() {
    final Map<String, BigDecimal> sumByCurrency = rows.stream()
        .map(UiRevenueByPdmRow::getRevenue)
        .collect(Collectors.toMap(UiMoney::getCurrency, UiMoney::getValue, (o, n) -> n.add(o)));
    return sumByCurrency.entrySet().stream()
        .map(e -> new UiMoney(e.getValue(), e.getKey()))
        .sorted(Comparator.comparing(UiMoney::getCurrency))
        .toList();
  }

  public List<UiRevenueByPdmRow> getRows() {
    return rows;
  }

  public List<UiMoney> getSummary() {
    return summary;
  }
}
