/*
 * Turns a RevenueEndOfDayReportDto into a grid for JSON, with one row per DTO row and one summary
 * row per currency. Every row's items list has one amount/count cell for each entry of
 * paymentTypes, in that order, followed by a total cell; types [A, B] give three cells. The
 * summary cells come from the DTO's period methods, which add up all rows of the same currency.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import com.fasterxml.jackson.annotation.JsonGetter;

import de.melnoto.pcon.model.PaymentType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Payments by day, currency and payment method report view model.
 */
class RevenueEndOfDayReportUi {
    private List<PaymentType> paymentTypes;
    private List<String> currencies;
    private List<RevenueEndOfDayRowUi> rows;
    private List<RevenueEndOfDayRowUi> summary;

    /**
     * Leaves summary null; only the DTO constructor fills it.
     */
    public RevenueEndOfDayReportUi() {
        this.paymentTypes = List.of();
        this.currencies = List.of();
        this.rows = List.of();
    }

    /**
     * The DTO's payment types, currencies and report must be non-null, since all three are
     * iterated.
     */
    public RevenueEndOfDayReportUi(RevenueEndOfDayReportDto dm) {
        this.paymentTypes = dm.getPaymentTypes();
        this.currencies = dm.getCurrencies();
        this.rows = new ArrayList<>(dm.getReport().size());
        for (var dmRow: dm.getReport()) {
            // add report row
            RevenueEndOfDayRowUi uiRow = new RevenueEndOfDayRowUi();
            uiRow.setDate(dmRow.getDate());
            uiRow.setCurrency(dmRow.getCurrency());
            // add amount - count for each payment type
            var uiItmes = new ArrayList<UiAmountCount>(this.paymentTypes.size());
            for (PaymentType pt: this.paymentTypes) {
                // When the DTO row has no item for a type, an empty item is inserted into that
                // row's map, so the conversion changes the DTO and every column gets a cell.
                RevenueEndOfDayReportItemDto dmItem = dmRow.getItems().computeIfAbsent(pt, type -> new RevenueEndOfDayReportItemDto());
                uiItmes.add(new UiAmountCount(dmItem.getAmount(), dmItem.getCount()));
            }
            // add sum
            uiItmes.add(new UiAmountCount(dmRow.getTotalAmount(), dmRow.getTotalCount()));

            // The last cell totals every item in the DTO row's map, including types absent from
            // paymentTypes, so it can differ from the sum of the cells shown.
            uiRow.setItems(uiItmes);
            uiRow.setPaymentReason(dmRow.getPaymentReason());
            this.rows.add(uiRow);
        }
        // add summary rows
        this.summary = new LinkedList<>();
        for (String curr: this.currencies) {
            var summaryRow = new RevenueEndOfDayRowUi();
            summaryRow.setCurrency(curr);
            // A null reason marks the row as a summary row; its date is also left unset.
            summaryRow.setPaymentReason(null);
            var summaryItems = new LinkedList<UiAmountCount>();
            for (PaymentType pt: this.paymentTypes) {
                // Each cell sums that type's amount and count over all DTO rows in this currency;
                // a currency with no rows gets zero cells.
                summaryItems.add(new UiAmountCount(dm.periodAmount(curr,pt), dm.periodCount(curr,pt)));
            }
            // sums
            summaryItems.add(new UiAmountCount(dm.periodTotalAmount(curr),dm.periodTotalCount(curr)));
            summaryRow.setItems(summaryItems);
            this.getSummary().add(summaryRow);
        }
    }


    public List<PaymentType> getPaymentTypes() {
        return paymentTypes;
    }
    @JsonGetter("paymentTypes")
    public List<Integer> getPaymentTypesJson() {
        // Serialises the types as their getValue integers; a null or empty list gives an empty
        // list.
        if (CollectionUtils.isEmpty(this.paymentTypes)) return List.of();
        return this.paymentTypes.stream().map(pt -> pt.getValue()).collect(Collectors.toList());
    }
    public void setPaymentTypes(List<PaymentType> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }
    public List<String> getCurrencies() {
        return currencies;
    }
    public void setCurrencies(List<String> currencies) {
        this.currencies = currencies;
    }
    public List<RevenueEndOfDayRowUi> getRows() {
        return rows;
    }
    public void setRows(List<RevenueEndOfDayRowUi> rows) {
        this.rows = rows;
    }
    public List<RevenueEndOfDayRowUi> getSummary() {
        return summary;
    }
    public void setSummary(List<RevenueEndOfDayRowUi> summary) {
        this.summary = summary;
    }
}
