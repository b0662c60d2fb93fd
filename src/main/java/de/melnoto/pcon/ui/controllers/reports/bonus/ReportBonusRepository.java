/*
 * Two JPQL queries return payments that have an applied bonus of kind BASIC_1, whose PDM time is
 * strictly after the given start, and whose PDM zone lies in one of the given areas. The queries
 * select payments through a join from AppliedBonus without DISTINCT, so a payment with several
 * BASIC_1 bonuses appears once per bonus.
 */
package de.melnoto.pcon.ui.controllers.reports.bonus;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

interface ReportBonusRepository extends Repository<PaymentTransaction, PaymentTransactionId> {

    /**
     * The lpn argument is a LIKE pattern, so payments with a null lpn never match, even for "%%".
     */
    @Query("""
            SELECT pay
            FROM AppliedBonus bon
            JOIN bon.payment pay
            WHERE
              pay.id.pdmTime > :timeFrom
              AND pay.lpn like :lpn
              AND pay.id.pdm.zone.area in (:areas)
              AND bon.kind='BASIC_1'""")
    List<PaymentTransaction> findPaymentWithBonuses(OffsetDateTime timeFrom, Collection<Area> areas, String lpn);

    @Query("""
            SELECT pay
            FROM AppliedBonus bon
            JOIN bon.payment pay
            WHERE
              pay.id.pdmTime > :timeFrom
              AND pay.id.pdm.zone.area in (:areas)
              AND bon.kind='BASIC_1'""")
    List<PaymentTransaction> findPaymentWithBonuses(OffsetDateTime timeFrom, Collection<Area> areas);

}
