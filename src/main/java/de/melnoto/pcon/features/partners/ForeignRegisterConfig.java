package de.melnoto.pcon.features.partners;

import de.melnoto.pcon.model.PaymentTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Represents the configuration of an {@link de.melnoto.pcon.model.AreaPartnerType}
 * that transports payments to a foreign register.
 *
 */
public interface ForeignRegisterConfig {

    /**
     * Fields declared in an interface are implicitly public, static and final, so every
     * implementation shares this one logger, which logs under this interface's name.
     */
    static final Logger log = LoggerFactory.getLogger(ForeignRegisterConfig.class);

    /**
     * Creates a Runnable that registers the payment.
     *
     * @param payment the payment to register
     * @param applicationContext the application context by which to inject
     *                           dependencies into the task
     * @return the task implementation
     */
    public Runnable createPaymentRegistrationTask(
            PaymentTransaction payment, ApplicationContext applicationContext);

    /**
     * @return the email address where errors are send during task execution
     */
    public String errorEmail();

}
