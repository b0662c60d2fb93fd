/*
 * Reads payment transactions to total the money that entered one cash box since a given clearing
 * time.
 */
package de.melnoto.pcon.core.cash_box;

import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

interface CashBoxMonitorPaymentRepository extends CrudRepository<PaymentTransaction, PaymentTransactionId> {

    /**
     * Sums the amounts for one pdm, payment type and currency from the given time, inclusive, up
     * to now, exclusive, and skips RECONCILIATION payments. SUM over no rows is null, hence the
     * Optional. Example: payments of 1.00 and 2.00 after from give 3.00.
     */
    @Query("""
            SELECT SUM(amount)
            FROM #{#entityName}
            WHERE
              id.pdm = :pdm
              AND paymentType = :pt
              AND currency = :cur
              AND id.pdmTime >= :from
              AND id.pdmTime < offset_datetime()
              AND paymentReason != 'RECONCILIATION'""")
    Optional<BigDecimal> findIncomeFromClearing(@Param("pdm") Pdm pdm,
                                                @Param("pt") PaymentType paymentType,
                                                @Param("cur") String currency,
                                                @Param("from") OffsetDateTime from);

}
