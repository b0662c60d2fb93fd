package de.melnoto.pcon.ui.controllers.reports.revenue;

import com.fasterxml.jackson.annotation.JsonGetter;

import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.ui.controllers.model.UiMoney;

/**
 * Revenues grouped by payment type view model.
 *
 * @param paymentType Payment type
 * @param amount Revenue volume
 */
record RevenueByPaymentTypeUi(
    PaymentType paymentType,
    UiMoney amount) {

    /**
     * Amount and currency come from the same DTO row, so each UiMoney keeps a value with its own
     * currency.
     */
    public RevenueByPaymentTypeUi(RevenueByPaymentTypeDto dto) {
        this(dto.getPaymentType(),
            new UiMoney(dto.getAmount(), dto.getCurrency()));
    }

    @JsonGetter("pt")
    public Integer getPaymentTypeJson() {
        // The "pt" field carries the type's numeric value rather than the enum name, and is null
        // when the row has no payment type.
        return paymentType == null ? null : Integer.valueOf(paymentType.getValue());
    }
}
