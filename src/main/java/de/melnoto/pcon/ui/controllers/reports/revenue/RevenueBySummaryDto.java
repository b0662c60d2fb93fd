/*
 * Read-only accessors that pair a pdm and a payment type with an amount, its currency and a
 * payment count.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;

/**
 * Revenue summary.
 */
interface RevenueBySummaryDto {
    Pdm getPdm();
    BigDecimal getAmount();
    String getCurrency();
    PaymentType getPaymentType();
    Integer getNrOfPayments();

}
