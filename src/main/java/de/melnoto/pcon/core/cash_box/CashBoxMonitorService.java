/*
 * Keeps a running cash box level per pdm, payment type and currency, for coins and bank notes
 * only. addPayment raises the stored level with each non-reconciliation payment and creates the
 * row on first use. resetPayments sets the level after a clearing to the income recorded since the
 * clearing time, so payments made after the clearing still count. findForPdms reads the current
 * levels.
 */
package de.melnoto.pcon.core.cash_box;

import de.melnoto.pcon.model.CashBoxLevel;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CashBoxMonitorService {

    /**
     * Other payment types return early from both update methods.
     */
    public static final Set<PaymentType> REGISTERED_PAYMENTS = Set.of(PaymentType.COINS, PaymentType.BANK_NOTES);

    private static final Logger log = LoggerFactory.getLogger(CashBoxMonitorService.class);

    @Autowired
    private CashBoxLevelRepository cbRepo;

    @Autowired
    private CashBoxMonitorPaymentRepository cbPayment;

    @Transactional
    public void addPayment(Pdm pdm, PaymentType paymentType, PaymentReason paymentReason, String currency, BigDecimal value) {
        // Skipped for the same reason findIncomeFromClearing excludes them, so the running total
        // and a reset count the same payments.
        if (PaymentReason.RECONCILIATION.equals(paymentReason)) {
            log.trace("Payment of type {} is ignored for cash box level.", paymentReason);
            return;
        }
        if (!REGISTERED_PAYMENTS.contains(paymentType)) {
            return;
        }
        int nrOfUpdatedRecoreds =  cbRepo.addToCashBox(pdm, paymentType, currency, value);
        switch (nrOfUpdatedRecoreds) {
            // No row yet: one is saved at zero and then set to the payment, so a first 2.50 coin
            // payment gives level 2.50. The managed entity's change is written when the
            // transaction commits.
            case 0: {
                var cb = createCashBoxLevelEntry(pdm, paymentType, currency);
                cb.setLevel(value);
                log.trace("Created new cash box level entry record. Payment {}, {} {}", paymentType, value, currency);
                break;
            }
            case 1: {
                log.trace("Cash box registered payment {}, {} {}", paymentType, value, currency);
                break;
            }
            // Several rows for one key are only logged; each of them was already incremented by
            // the update.
            default: {
                log.error("There is {} records for {}, {}. Only one should exist.", nrOfUpdatedRecoreds, paymentType, currency);
            }
        }
    }

    @Transactional
    public void resetPayments(Pdm pdm, PaymentType paymentType, String currency, OffsetDateTime clearingTime) {
        if (!REGISTERED_PAYMENTS.contains(paymentType)) {
            return;
        }
        BigDecimal moneyAlreadyIn = cbPayment
                .findIncomeFromClearing(pdm, paymentType, currency, clearingTime)
                .orElse(BigDecimal.ZERO);
        log.debug("Found {} {} in cash box after received clearing for {}.", moneyAlreadyIn, currency, paymentType);

        // A missing row is created at zero so that there is an entry to reset.
        var cashBox = cbRepo.findByPdmAndPaymentTypeAndCurrency(pdm, paymentType, currency)
                .orElseGet(() -> createCashBoxLevelEntry(pdm, paymentType, currency));
        // Example: a clearing at 10:00 followed by coin payments of 1.00 and 2.00 leaves level
        // 3.00 and lastClearing 10:00.
        cashBox.setLevel(moneyAlreadyIn);
        cashBox.setLastClearing(clearingTime);
        log.trace("Cash box {} was reset to {} {}.", paymentType, moneyAlreadyIn, currency);
    }

    @Transactional(readOnly = true)
    public List<CashBoxLevel> findForPdms(Collection<Pdm> pdms) {
        return cbRepo.findByLevelNotNullAndPdmIn(pdms);
    }

    /**
     * Saves a zero-level row and returns the saved instance, which the callers then modify.
     */
    private CashBoxLevel createCashBoxLevelEntry(Pdm pdm, PaymentType paymentType, String currency) {
        var c = new CashBoxLevel();
        c.setPdm(pdm);
        c.setPaymentType(paymentType);
        c.setCurrency(currency);
        c.setLevel(BigDecimal.ZERO);
        return cbRepo.save(c);
    }
}
