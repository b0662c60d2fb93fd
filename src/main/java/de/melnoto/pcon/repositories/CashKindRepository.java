/*
 * CRUD access to cash kinds (denominations), with a lookup by currency and value.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.CashKind;

import java.math.BigDecimal;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

public interface CashKindRepository extends CrudRepository<CashKind, Long> {

	/**
	 * The match on value uses BigDecimal equality in the query, so the scale the database compares
	 * with decides the result.
	 */
	Optional<CashKind> findByCurrencyAndValue(String currency, BigDecimal value);
	
}
