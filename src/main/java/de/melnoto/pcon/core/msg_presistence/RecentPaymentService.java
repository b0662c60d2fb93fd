/*
 * Keeps a RecentPayment row for each received payment and trims rows older than 30 days once a
 * day.
 */
package de.melnoto.pcon.core.msg_presistence;

import de.melnoto.pcon.core.events.PaymentReceivedEvent;
import de.melnoto.pcon.model.RecentPayment;
import de.melnoto.pcon.repositories.RecentPaymentRepository;

import jakarta.transaction.Transactional;

import java.time.OffsetDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class RecentPaymentService {

    private static final Logger log = LoggerFactory.getLogger(RecentPaymentService.class);

    @Autowired
    private RecentPaymentRepository paymentQueueRepo;

    @EventListener
    void paymentReceived(PaymentReceivedEvent event) {
        RecentPayment pqi = new RecentPayment();
        pqi.setPayment(event.getPayment());
        // The received time is copied from the payment's server time, not taken when the event
        // arrives.
        pqi.setReceived(event.getPayment().getServerTime());
        paymentQueueRepo.save(pqi);
    }

    /**
     * Runs daily at 03:21:05.
     */
    @Scheduled(cron = "5 21 3 * * ?")
    @Transactional
    void evictPaymentQueue() {
        // Passes a cutoff 30 days before now to trimQueue and logs the count it returns.
        Integer nrOfOfDeletedPayments = paymentQueueRepo.trimQueue(OffsetDateTime.now().minusDays(30));
        log.info("Deleted {} recent payments.", nrOfOfDeletedPayments);
    }
}
