package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.clearing.Clearing;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * find5Before uses a strict bound, so a clearing at exactly pdmTime is excluded. It returns fewer
 * than five rows when fewer exist, and an empty list when none.
 */
public interface ClearingRepository extends CrudRepository<Clearing, Long> {

    /**
     * Fetches the most recent 5 {@link Clearing}s of the given PDM and {@link PaymentType} with a
     * PDM time before the given one.
     *
     * @param pdm The PDM to fetch the clearings for.
     * @param pdmTime The limiting PDM time.
     * @param paymentType The payment type to include.
     * @return A list of clearings, starting with the most recent one.
     */
    @Query("FROM #{#entityName} WHERE pdm = ?1 AND pdmTime < ?2 AND paymentType = ?3 ORDER BY pdmTime DESC LIMIT 5")
    List<Clearing> find5Before(Pdm pdm, OffsetDateTime pdmTime, PaymentType paymentType);
}
