/*
 * Carries one report line for JSON: a date, a currency, a payment reason and an ordered list of
 * amount/count cells.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import com.fasterxml.jackson.annotation.JsonGetter;

import de.melnoto.pcon.model.PaymentReason;

import java.time.LocalDate;
import java.util.List;

/**
 * Payments by day, currency and payment method report item view model.
 */
class RevenueEndOfDayRowUi {
    private LocalDate date;
    private String currency;
    private PaymentReason paymentReason;
    /**
     * The cells follow the report's payment type order, and the total is the last cell.
     */
    private List<UiAmountCount> items;

    public LocalDate getDate() {
        return date;
    }
    public void setDate(LocalDate date) {
        this.date = date;
    }
    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public PaymentReason getPaymentReason() {
        return paymentReason;
    }

    /**
     * Jackson writes the reason as its getValue integer, or null when it is unset, as on summary
     * rows.
     */
    @JsonGetter("paymentReason")
    public Integer getPaymentReasonJson() {
        return this.paymentReason == null ? null : paymentReason.getValue();
    }
    public void setPaymentReason(PaymentReason paymentReason) {
        this.paymentReason = paymentReason;
    }
    public List<UiAmountCount> getItems() {
        return items;
    }
    public void setItems(List<UiAmountCount> items) {
        this.items = items;
    }
}
