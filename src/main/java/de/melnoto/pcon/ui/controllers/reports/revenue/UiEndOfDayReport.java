/*
 * Turns an EndOfDayReportDm into the structure the front end renders. Each backend row becomes one
 * UI row with one amount/count cell per payment type, in the order of paymentTypes, followed by a
 * total cell. A footer adds one summary row per currency, filled from the dm's period aggregates.
 * paymentTypes therefore fixes the column order for both rows and footer, and every item list has
 * paymentTypes.size() + 1 entries.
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
 * View data container for end-of-day report.
 *
 */
class UiEndOfDayReport {

	/**
	 * payment type columns
	 */
	private List<PaymentType> paymentTypes;
	
	/**
	 * currency strings
	 */
	private List<String> currencyStrings;
	
	/**
	 * one row for each row of the backend report
	 */
	private List<UiEndOfDayRow> rows;
	
    /**
     * summary footer, one row per currency
     */
    private List<UiEndOfDayRow> summary;

	/**
	 * Leaves summary null; only the dm-based constructor fills it.
	 */
	public UiEndOfDayReport() {
		super();
		this.paymentTypes = List.of();
		this.currencyStrings = List.of();
		this.rows = List.of();
	}

	public UiEndOfDayReport(EndOfDayReportDm dm) {
		super();
		this.paymentTypes = dm.getPaymentTypes();
		this.currencyStrings = dm.getCurrencyStrings();
		this.rows = new ArrayList<>(dm.getReport().size());
		for (EndOfDayRowDm dmRow : dm.getReport()) {
		    var uiRow = new UiEndOfDayRow();
		    uiRow.setDate(dmRow.getDate());
		    uiRow.setCurrencyString(dmRow.getCurrencyString());
		    
		    var uiItmes = new ArrayList<UiAmountCount>(this.paymentTypes.size());
		    for (PaymentType pt : this.paymentTypes) {
                // computeIfAbsent stores an empty EndOfDayItemDm in the backend row's map when a
                // payment type is missing, so every column gets a cell. For example, with columns
                // [A, B] and a row holding only A, the cells are A, an empty B and then the total.
                var dmItem = dmRow.getItems().computeIfAbsent(pt, p -> new EndOfDayItemDm());
		        uiItmes.add(new UiAmountCount(dmItem.getAmount(), dmItem.getCount()));
		    }
		    // The total cell is always last, at index paymentTypes.size().
		    uiItmes.add(new UiAmountCount(dmRow.getTotalAmount(), dmRow.getTotalCount()));
            uiRow.setItems(uiItmes);
		    
		    uiRow.setPaymentReason(dmRow.getPaymentReason());
		    this.rows.add(uiRow);
		}
		
        // The summary is rebuilt from scratch here and filled through getSummary(), so it has the
        // same order as currencyStrings.
        this.summary = new LinkedList<>();
        for (var curr : this.currencyStrings) {
            var summaryRow = new UiEndOfDayRow();
            summaryRow.setCurrencyString(curr);
            // Footer rows carry no payment reason and no date, which sets them apart from the
            // detail rows.
            summaryRow.setPaymentReason(null);
            var summaryItems = new LinkedList<UiAmountCount>();
            for (var pt : this.paymentTypes) {
                summaryItems.add(new UiAmountCount(dm.periodAmount(curr, pt), dm.periodCount(curr, pt)));
            }
            summaryItems.add(new UiAmountCount(dm.periodTotalAmount(curr), dm.periodTotalCount(curr)));
            summaryRow.setItems(summaryItems);
            getSummary().add(summaryRow);
        }
	}

	public List<PaymentType> getPaymentTypes() {
		return paymentTypes;
	}

	/**
	 * For the export to JSON in the front end we need help with 
	 * serializing the enum. Easiest way is to just export the numeric values
	 * instead of objects.
	 *
	 * @return list with numbers instead of enums
	 */
	@JsonGetter("paymentTypes")
	public List<Integer> getPaymentTypesJson() {
	    // Covers both null and empty, returning an immutable empty list.
	    if (CollectionUtils.isEmpty(this.paymentTypes)) {
	        return List.of();
	    }
		// Keeps column order, so position i of the JSON list matches cell i of every row.
		return this.paymentTypes.stream()
		        .map(PaymentType::getValue)
		        .collect(Collectors.toList());
	}

	public void setPaymentTypes(List<PaymentType> paymentTypes) {
		this.paymentTypes = paymentTypes;
	}

	public List<String> getCurrencyStrings() {
		return currencyStrings;
	}

	public void setCurrencyStrings(List<String> currencyStrings) {
		this.currencyStrings = currencyStrings;
	}

	public List<UiEndOfDayRow> getRows() {
		return rows;
	}

	public void setRows(List<UiEndOfDayRow> rows) {
		this.rows = rows;
	}

    public List<UiEndOfDayRow> getSummary() {
        return summary;
    }

    public void setSummary(List<UiEndOfDayRow> summary) {
        this.summary = summary;
    }
}
