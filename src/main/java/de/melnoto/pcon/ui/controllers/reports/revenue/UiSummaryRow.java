package de.melnoto.pcon.ui.controllers.reports.revenue;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import de.melnoto.pcon.model.PaymentType;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * This class represents a row in the {@link UiSummaryReport} containing the
 * revenue data for a location.
 */
class UiSummaryRow {
    /** Data report parent. */
    private UiSummaryReport report;

    /** {@link Pdm} ID. */
    private long pdmId;

    /** {@link Pdm} name. */
    @JsonIgnore
    private String pdmName;

    /** {@link Pdm} number. */
    @JsonIgnore
    private int pdmNumber;

    /** Currency abbr. */
    private String currency;

    /** Report items mapped by payment type. */
    private Map<PaymentType, UiAmountCount> items;

    /**
     * The row keeps a reference to its parent report, whose payment types define the columns
     * returned by getAllItems.
     */
    UiSummaryRow(UiSummaryReport report) {
        this.report = report;
        // Insertion order is kept, so toString and getItems list payment types in the order they
        // were added.
        this.items = new LinkedHashMap<>();
    }

    /**
     * Return the total number of payments.
     * 
     * @return total number of payments
     * @see #getAllItems()
     */
    public Integer getTotalCount() {
        // An empty row yields 0. Only payment types already in the map are counted.
        return items.values().stream().map(UiAmountCount::getCount).reduce(0,
                Integer::sum);
    }

    /**
     * Return the total cumulated payment amounts.
     * 
     * @return total payment amounts
     * @see #getAllItems()
     */
    public BigDecimal getTotalAmount() {
        // An empty row yields BigDecimal.ZERO.
        return items.values().stream().map(UiAmountCount::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Return all report items wth payment types from the parent report
     * (columns).
     * 
     * @return all payment types and count/amount data objects
     * @see UiSummaryReport#getPaymentTypes()
     */
    @JsonGetter("items")
    public List<UiAmountCount> getAllItems() {
        return
        /* return all payment types from parent data report */
        report.getPaymentTypes().stream()
                /* return or create existing/new report item */
                .map(pt -> items.computeIfAbsent(pt, k -> new UiAmountCount()))
                .toList();
    }

    /**
     * Create and return a new report item for the given payment type in this
     * row.
     * 
     * @param pt payment type to add
     * @return created report item
     */
    public UiAmountCount createItem(PaymentType pt) {
        UiAmountCount item = new UiAmountCount();
        // This replaces any item already stored for the same payment type.
        items.put(pt, item);
        return item;
    }

    /**
     * Return the existing/new report item for the given payment type for this
     * row.
     * 
     * @param pt payment type to find
     * @return existing/new report item
     */
    public UiAmountCount getItem(PaymentType pt) {
        // The default item is not stored, so changes to it are not kept in the row.
        return items.getOrDefault(pt, new UiAmountCount());
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this,
                ToStringStyle.NO_CLASS_NAME_STYLE);
        tsb.append("pdm", "#" + Long.toString(this.pdmId));
        tsb.append("curr", this.currency);

        items.entrySet().forEach(
                e -> tsb.append("[" + e.getKey() + ": " + e.getValue() + "]"));

        return tsb.toString();
    }

    public long getPdmId() {
        return pdmId;
    }

    public void setPdmId(long pdmId) {
        this.pdmId = pdmId;
    }

    public String getPdmName() {
        return pdmName;
    }

    public void setPdmName(String pdmName) {
        this.pdmName = pdmName;
    }

    public int getPdmNumber() {
        return pdmNumber;
    }

    public void setPdmNumber(int pdmNumber) {
        this.pdmNumber = pdmNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Map<PaymentType, UiAmountCount> getItems() {
        return items;
    }

    public void setItems(Map<PaymentType, UiAmountCount> items) {
        this.items = items;
    }
}
