package de.melnoto.pcon.core.msg_presistence;

import de.melnoto.pcon.core.events.PaymentReceivedEvent;
import de.melnoto.pcon.core.integration.PdmMessageDuplicated;
import de.melnoto.pcon.model.PaymentTransaction;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This service wraps {@link EntityManager#persist(Object)} call for {@link PaymentTransaction} objects. There is a
 * service that is transactional. But database error in one transaction makes the rest of the transaction doomed. That's
 * why a custom {@link Propagation} is used.
 */
@Service
public class PaymentTransactionPersistenceService {

    @PersistenceContext
    private EntityManager entityManager;

    private final ApplicationEventPublisher applicationEventPublisher;

    public PaymentTransactionPersistenceService(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * REQUIRES_NEW runs the insert in its own transaction, so a key violation dooms only this
     * insert and not the caller's transaction. The flush forces the INSERT inside the try, so the
     * violation is caught here instead of surfacing at commit. The event is published only after a
     * successful flush.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void insertToDb(PaymentTransaction p) {
        try {
            entityManager.persist(p);
            entityManager.flush();
            applicationEventPublisher.publishEvent(new PaymentReceivedEvent(this, p));
        } catch (ConstraintViolationException e) {
            // Every constraint violation from the insert is reported as a duplicated PDM message.
            throw new PdmMessageDuplicated("Primary key of the payment already exist", e);
        }
    }
}
