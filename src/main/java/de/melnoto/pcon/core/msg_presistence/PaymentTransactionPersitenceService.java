package de.melnoto.pcon.core.msg_presistence;

import de.melnoto.pcon.core.integration.PdmMessageDuplicated;
import de.melnoto.pcon.model.PaymentTransaction;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provide a way to insert the write of calling of  entityManager.persist(payment) and flush to a separate
 * transaction and avoid any SQL constraint exception inside a main transaction.
 */
@Service
public class PaymentTransactionPersitenceService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Runs in its own transaction, so a failed insert rolls back only this insert and not the
     * caller's transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void insertToDb(PaymentTransaction p) {
        try {
            entityManager.persist(p);
            // Flushing forces the INSERT now, so a key violation is raised inside this try block
            // instead of at commit.
            entityManager.flush();
        } catch (ConstraintViolationException e) {
            // Every constraint violation caught here is reported as a duplicate.
            throw new PdmMessageDuplicated("Primary key of the payment already exist", e);
        }
    }

}
