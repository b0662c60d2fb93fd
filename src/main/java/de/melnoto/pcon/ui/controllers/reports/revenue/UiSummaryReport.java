/*
 * Builds the summary report from repository rows, with one row per PDM and currency and an amount
 * and count per payment type in each. Rows are found or created while reading the input. The
 * period methods add up one column or the row totals over all rows of one currency, and the
 * payment type columns come from the types present in the rows.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import com.fasterxml.jackson.annotation.JsonGetter;

import de.melnoto.pcon.model.PaymentType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

class UiSummaryReport {

  private List<UiSummaryRow> rows = new ArrayList<>();

  /**
   * Each input row scans the rows built so far, so input order does not matter.
   */
  public static UiSummaryReport fromDm(Collection<RevenueBySummaryDto> dmRows) {
    final UiSummaryReport report = new UiSummaryReport();
    for (var dbr : dmRows) {
      // Reuses the row with the same PDM id and currency, so each currency of a PDM gets its own
      // row.
      UiSummaryRow rRow = report.getRows().stream()
          .filter(r -> r.getPdmId() == dbr.getPdm().getId().intValue()
              && Objects.equals(r.getCurrency(), dbr.getCurrency()))
          .findAny()
          .orElseGet(() -> report.createReportRow(dbr));
      final UiAmountCount item = rRow.createItem(dbr.getPaymentType());
      item.setAmount(dbr.getAmount());
      item.setCount(dbr.getNrOfPayments());
    }
    return report;
  }

  /**
   * The row keeps a reference to this report. Its items form an EnumMap, so payment types iterate
   * in enum declaration order.
   */
  public UiSummaryRow createReportRow(RevenueBySummaryDto dbRow) {
    final var row = new UiSummaryRow(this);
    row.setPdmId(dbRow.getPdm().getId());
    row.setPdmName(dbRow.getPdm().getName());
    row.setPdmNumber(dbRow.getPdm().getNumber());
    row.setCurrency(dbRow.getCurrency());
    row.setItems(new EnumMap<>(PaymentType.class));
    rows.add(row);
    return row;
  }

  /**
   * Column total: adds one payment type's counts over every row of the given currency, starting
   * from 0. A null currency throws NullPointerException.
   */
  public Integer periodCount(final String currency, final PaymentType paymentType) {
    return rows.stream()
        .filter(row -> currency.equals(row.getCurrency()))
        .map(row -> row.getItem(paymentType).getCount())
        .reduce(0, Integer::sum);
  }

  public BigDecimal periodAmount(final String currency, final PaymentType paymentType) {
    return rows.stream()
        .filter(row -> currency.equals(row.getCurrency()))
        .map(row -> row.getItem(paymentType).getAmount())
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  /**
   * Adds up the row totals over all rows of the currency, using the same filter as the per-type
   * methods.
   */
  public Integer periodTotalCount(final String currency) {
    return rows.stream()
        .filter(row -> currency.equals(row.getCurrency()))
        .map(UiSummaryRow::getTotalCount)
        .reduce(0, Integer::sum);
  }

  public BigDecimal periodTotalAmount(final String currency) {
    return rows.stream()
        .filter(row -> currency.equals(row.getCurrency()))
        .map(UiSummaryRow::getTotalAmount)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }


  /**
   * Collects every payment type used in any row and sorts them by enum declaration order; an empty
   * report gives an empty list.
   */
  public List<PaymentType> getPaymentTypes() {
    final Set<PaymentType> paymentTypes = new HashSet<>();
    for (var r : rows) {
      paymentTypes.addAll(r.getItems().keySet());
    }
    return paymentTypes.stream()
        .sorted()
        .toList();
  }

  /**
   * Writes the columns under "paymentTypes" as the types' numeric values.
   */
  @JsonGetter("paymentTypes")
  public List<Integer> getPaymentTypesJson() {
    return getPaymentTypes().stream().map(PaymentType::getValue).toList();
  }

  public List<UiSummaryRow> getRows() {
    return rows;
  }

  public void setRows(List<UiSummaryRow> report) {
    this.rows = report;
  }
}
