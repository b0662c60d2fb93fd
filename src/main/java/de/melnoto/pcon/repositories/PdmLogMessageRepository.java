/*
 * Queries PDM log messages filtered by PDMs, catalogs, time and optional text. Callers get either
 * pages (Slice), counts, or a stream for export.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmLogCatalog;
import de.melnoto.pcon.model.PdmLogMessage;

import jakarta.persistence.QueryHint;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.QueryHints;

public interface PdmLogMessageRepository extends JpaRepository<PdmLogMessage, Integer> {

	/**
	 * Half-open window [from, to). A Slice carries no total count, so callers use the count
	 * methods for totals.
	 */
	Slice<PdmLogMessage> findByPdmInAndCatalogInAndPdmTimeGreaterThanEqualAndPdmTimeLessThan(
			Collection<Pdm> pdms, 
			Collection<PdmLogCatalog> catalogs, 
			OffsetDateTime from, 
			OffsetDateTime to, 
			Pageable pageable
	);

	/**
	 * Adds a case-insensitive substring match on the message text.
	 */
	Slice<PdmLogMessage> findByPdmInAndCatalogInAndTextContainingIgnoreCaseAndAndPdmTimeGreaterThanEqualAndPdmTimeLessThan(
			Collection<Pdm> pdms, 
			Collection<PdmLogCatalog> catalogs, 
			String text,
			OffsetDateTime from, 
			OffsetDateTime to, 
			Pageable pageable
	);
	
	/**
	 * Between is inclusive at both ends, so a message exactly at `to` is counted here but not
	 * listed by the slice queries.
	 */
	long countByPdmInAndCatalogInAndPdmTimeBetween(
			Collection<Pdm> pdms,
			Collection<PdmLogCatalog> catalogs, 
			OffsetDateTime from, 
			OffsetDateTime to
	);

	long countByPdmInAndCatalogInAndTextContainingIgnoreCaseAndPdmTimeBetween(
			Collection<Pdm> pdms, 
			Collection<PdmLogCatalog> catalogs, 
			String text,
			OffsetDateTime from,
			OffsetDateTime to
	);
	
	/**
	 * The stream must be consumed inside a transaction and closed afterwards. The hint fetches
	 * 10000 rows per round trip. Rows come ordered by area, then PDM, then newest time first.
	 */
	@QueryHints(@QueryHint(name = "org.hibernate.fetchSize", value = "10000"))
	Stream<PdmLogMessage> streamByPdmAndCatalogInAndPdmTimeBetweenOrderByPdmZoneAreaAscPdmAscPdmTimeDesc(
			Pdm pdm,
			Collection<PdmLogCatalog> catalogs, 
			OffsetDateTime from, 
			OffsetDateTime to
	);
	
}
