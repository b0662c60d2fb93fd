package de.melnoto.pcon.ui.controllers.pdm;

import de.melnoto.pcon.model.PaymentType;

import java.time.LocalDateTime;

/**
 * One payment in the PDM's payment list. The amount is display text such as "12.50 EUR", or null
 * when the user may not see it.
 */
class UiPaymentMessage {

    private LocalDateTime time;

    private PaymentType paymentType;

    private String amount;

    public UiPaymentMessage() {
    }

    public LocalDateTime getTime() {
        return time;
    }

    public void setTime(LocalDateTime time) {
        this.time = time;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
