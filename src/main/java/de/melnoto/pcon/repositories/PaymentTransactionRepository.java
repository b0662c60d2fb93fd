/*
 * Queries payment transactions. Their composite id holds the PDM and the PDM time, so most lookups
 * filter on id.pdm and id.pdmTime. It also extends JpaSpecificationExecutor, so callers can
 * combine the filters from PaymentTransactionSpecification dynamically. Some windows are half-open
 * and some are inclusive.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.Pdm;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PaymentTransactionRepository extends 
		JpaRepository<PaymentTransaction, PaymentTransactionId>, 
		JpaSpecificationExecutor<PaymentTransaction> {

	/**
	 * Strictly after pdmTime. A Slice fetches one extra row to know whether a next page exists
	 * instead of running a count query.
	 */
	Slice<PaymentTransaction> findByIdPdmAndIdPdmTimeAfter(Pdm pdm, OffsetDateTime pdmTime, Pageable pageable);
	
	/**
	 * Matches both id parts, the PDM time and the PDM.
	 */
	Optional<PaymentTransaction> findByIdPdmTimeAndIdPdm(OffsetDateTime pdmTime, Pdm pdm);

	/**
	 * Named parameters bind by Java parameter name, so the compiled class must keep parameter
	 * names. Renaming a parameter breaks the binding.
	 */
	@Query("FROM #{#entityName} WHERE id.pdm = :pdm AND id.pdmTime = :payTime AND ticketNumber = :ticketNumber")
	Optional<PaymentTransaction> findByPdmAndTicket(Pdm pdm, OffsetDateTime payTime, int ticketNumber);
	
	/**
	 * Half-open window [from, to), ordered by serverTime rather than by pdmTime.
	 */
	@Query("FROM #{#entityName}\n"
			+ "WHERE id.pdm = :pdm AND id.pdmTime >= :from AND id.pdmTime < :to\n"
			+ "ORDER BY serverTime")
	List<PaymentTransaction> findforPdmAndTimeBetween(
			@Param("pdm") Pdm pdm,
			@Param("from") OffsetDateTime from, 
			@Param("to") OffsetDateTime to
	);
	
	/**
	 * Derived Between is inclusive at both ends, unlike the half-open windows of the JPQL queries.
	 */
	long countByIdPdmAndPaymentReasonAndIdPdmTimeBetween(
			Pdm id_pdm, 
			PaymentReason paymentReason,
			OffsetDateTime from,
			OffsetDateTime to
	);

	/**
	 * Inclusive window. More than one match fails rather than picking one.
	 */
	Optional<PaymentTransaction> findByIdPdmAndTicketNumberAndIdPdmTimeBetween(
			Pdm id_pdm, 
			int ticketNumber,
			OffsetDateTime from,
			OffsetDateTime to
	);

	/**
	 * Reaches the area through pdm.zone.area. Half-open window, paged as a Slice.
	 */
	@Query("FROM #{#entityName} WHERE id.pdm.zone.area = :area AND lpn = :lpn AND id.pdmTime >= :fromTs AND id.pdmTime < :toTs")
	Slice<PaymentTransaction> findInAreaWithLpn(Area area, String lpn, OffsetDateTime fromTs, OffsetDateTime toTs, Pageable pageRequest);

}
