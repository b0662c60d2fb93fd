package de.melnoto.pcon.features.partners;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;

import java.util.Set;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Handles registration of payments to the foreign payment registers of the
 * area's partners.
 *
 */
@Service
public class PaymentForeignRegisterService {

    /** The set of all payments that will be registered to a foreign register */
    public static final Set<PaymentReason> ALLOWED_PAYMENT_REASONS = Set.of(
            PaymentReason.PURCHASE,
            PaymentReason.JETON,
            PaymentReason.ZERO_TICKET);

    @Autowired
    private PartnerConfigurationService partnerConfigService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    @Qualifier("taskExecutorAsync")
    private Executor executor;


    /**
     * Schedules the necessary tasks to register the given payment to all
     * applicable foreign registers of the area where it has happened.
     *
     * @param pt a payment transaction
     */
    public void registerPayment(PaymentTransaction pt) {
        // Payments with any other reason are ignored without notice.
        if (!ALLOWED_PAYMENT_REASONS.contains(pt.getPaymentReason())) {
            return;
        }
        // Each enabled transport configuration yields one task. The tasks run on the async
        // executor, so their failures do not reach this caller, and this method does not fix the
        // order in which partners are served.
        partnerConfigService.fetchTransportConfig(
                pt.getId().getPdm().getZone().getArea()).stream()
                .map(cfg -> cfg.createPaymentRegistrationTask(pt, applicationContext))
                .forEach(t -> executor.execute(t));
    }

}
