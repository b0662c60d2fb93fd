package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentType;

import java.math.BigDecimal;

/**
 * Access to revenues grouped by payment type.
 */
interface RevenueByPaymentTypeDto {
    /**
     * Getters read by the RevenueByPaymentTypeUi constructor; amount and currency are kept as a
     * pair in one UiMoney.
     */
    PaymentType getPaymentType();
    BigDecimal getAmount();
    String getCurrency();
}
