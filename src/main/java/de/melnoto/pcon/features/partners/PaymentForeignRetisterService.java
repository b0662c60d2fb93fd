/*
 * Hands payment transactions to the partner systems configured for the transaction's area. Only
 * the allowed payment reasons pass; for each transport config of that area, one registration task
 * is built and given to the async executor, so registerPayment returns without waiting for any
 * task.
 */
package de.melnoto.pcon.features.partners;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;

import java.util.Set;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class PaymentForeignRetisterService {
	/**
	 * Contains all {@link PaymentReason}s which are allowed for forwarding to the 3rd party system.
	 */
	// Please remember to update JavaDoc/Documentation if set is changed.
	public static final Set<PaymentReason> ALLOWED_PAYMENT_REASONS = Set.of(PaymentReason.PURCHASE,
			PaymentReason.JETON, PaymentReason.ZERO_TICKET);

	@Autowired
	private PartnerConfigurationService partnerConfigService;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	@Qualifier("taskExecutorAsync")
	private Executor executor;

	public void registerPayment(PaymentTransaction pt) {
		// For example, a payment whose reason is not one of these three returns here, before any
		// config lookup.
		if (!ALLOWED_PAYMENT_REASONS.contains(pt.getPaymentReason())) {
			return;
		}
		// The area is reached through the transaction id's pdm and zone; an area with no transport
		// configs gives an empty stream, so nothing is scheduled.
		partnerConfigService.fetchTransportConfig(pt.getId().getPdm().getZone().getArea()).stream()
				.map(cfg -> cfg.createPaymentRegistrationTask(pt, applicationContext))
				.forEach(t -> executor.execute(t));
	}
}
