/*
 * Stores CashBoxLevel rows, each keyed by pdm, payment type and currency. Bulk JPQL updates adjust
 * or overwrite a level in place and return the number of rows matched, and derived finders read
 * rows back.
 */
package de.melnoto.pcon.core.cash_box;

import de.melnoto.pcon.model.CashBoxLevel;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

interface CashBoxLevelRepository extends CrudRepository<CashBoxLevel, Integer> {

    /**
     * Adds val to the stored level in one statement, without loading the entity; a return of 0
     * means no row exists yet for that key.
     */
    @Query("""
    UPDATE #{#entityName} SET level = level + :val WHERE paymentType = :pt AND currency = :cur AND pdm = :pdm""")
    @Modifying
    int addToCashBox(@Param("pdm") Pdm pdm,
            @Param("pt") PaymentType paymentType,
            @Param("cur") String currency,
            @Param("val") BigDecimal value);

    /**
     * Overwrites level and lastClearing for matching rows. Like addToCashBox, it runs outside the
     * persistence context, so entities already loaded do not see the change.
     */
    @Query("""
    UPDATE #{#entityName} SET level = :val, lastClearing = :clrTime WHERE paymentType = :pt AND currency = :cur AND pdm = :pdm""")
    @Modifying
    int setCashBox(@Param("pdm") Pdm pdm,
            @Param("pt") PaymentType paymentType,
            @Param("cur") String currency,
            @Param("val") BigDecimal value,
            @Param("clrTime") OffsetDateTime clearingTime);

    Optional<CashBoxLevel> findByPdmAndPaymentTypeAndCurrency(Pdm pdm, PaymentType paymentType, String currency);

    /**
     * Returns the rows for the given pdms whose level is set.
     */
    List<CashBoxLevel> findByLevelNotNullAndPdmIn(Collection<Pdm> pdms);

}
