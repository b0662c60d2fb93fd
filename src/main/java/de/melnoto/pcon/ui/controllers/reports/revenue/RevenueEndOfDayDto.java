package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Payments by day, currency and payment method data model.
 */
interface RevenueEndOfDayDto {

    /**
     * One aggregated entry for a day, payment type and payment reason, with count, amount and
     * currency.
     */
    LocalDate getDate();

    PaymentType getPaymentType();

    PaymentReason getPaymentReason();

    Integer getNrOfPayments();

    BigDecimal getAmount();

    String getCurrency();
}
