/*
 * Spring application event that hands a received PaymentTransaction to listeners, set once at
 * construction and read through getPayment.
 */
package de.melnoto.pcon.core.events;

import de.melnoto.pcon.model.PaymentTransaction;

import org.springframework.context.ApplicationEvent;

/**
 * Triggered when a payment is received.
 *
 */
public class PaymentReceivedEvent extends ApplicationEvent {

    /**
     * Set only by the constructor; there is no setter.
     */
    private PaymentTransaction payment;

    public PaymentReceivedEvent(Object source, PaymentTransaction payment) {
        super(source);
        this.payment = payment;
    }

    public PaymentTransaction getPayment() {
        return payment;
    }

}
