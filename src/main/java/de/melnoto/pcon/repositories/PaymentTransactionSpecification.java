/*
 * Static factories for JPA Criteria predicates on payment transactions. Callers combine them with
 * Specification.and and pass them to PaymentTransactionRepository's JpaSpecificationExecutor
 * methods.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId_;
import de.melnoto.pcon.model.PaymentTransaction_;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.criteria.Path;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.Collection;

import org.springframework.data.jpa.domain.Specification;

/**
 * The attribute paths use the static metamodel, so a renamed field fails at compile time.
 */
public class PaymentTransactionSpecification {
	
	private PaymentTransactionSpecification() {}
	
	public static Specification<PaymentTransaction> pdmIn(Collection<Pdm> pdms) {
		// The intersection cast makes the lambda serializable.
		return (Specification<PaymentTransaction> & Serializable) (root, query, builder) -> root
				.get(PaymentTransaction_.id)
				.get(PaymentTransactionId_.pdm)
				.in(pdms);
	}

	/**
	 * Half-open [from, to). With from at 00:00 and to at the next day's 00:00, a transaction
	 * exactly at the second midnight falls into the next day only.
	 */
	public static Specification<PaymentTransaction> between(OffsetDateTime from, OffsetDateTime to) {
		return (Specification<PaymentTransaction> & Serializable) (root, query, builder) -> {
			// The time is the pdmTime inside the embedded id, not the server time.
			final Path<OffsetDateTime> time = root
					.get(PaymentTransaction_.id)
					.get(PaymentTransactionId_.pdmTime);
			return builder.and(
					builder.greaterThanOrEqualTo(time, from), 
					builder.lessThan(time, to)
			);
		};
	}

	public static Specification<PaymentTransaction> paymentReasonIn(Collection<PaymentReason> paymentReasons) {
		return (Specification<PaymentTransaction> & Serializable) (root, query, builder) -> root
				.get(PaymentTransaction_.paymentReason)
				.in(paymentReasons);
	}
	
	public static Specification<PaymentTransaction> paymentTypeIn(Collection<PaymentType> paymentTypes) {
		return (Specification<PaymentTransaction> & Serializable) (root, query, builder) -> root
				.get(PaymentTransaction_.paymentType)
				.in(paymentTypes);
	}
}
