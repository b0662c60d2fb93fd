/*
 * Reads the permits that can still be extended by calling the database function
 * control.extendible_permits. The function receives an area number and exactly one of a license
 * plate or a psn value. Each result row becomes an ExtendiblePermit, with the row's instants
 * converted to local times in the area's time zone.
 */
package de.melnoto.pcon.core.parking_extension;

import de.melnoto.pcon.core.services.pdm_in.ExtensiblePermitDbId;
import de.melnoto.pcon.model.Area;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.Tuple;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
class ParkingExtensionRepo {
	
	@PersistenceContext
	private EntityManager entityManager;

	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public List<ExtendiblePermit> findExtendiblePayments(int areaNr, String lpn, Integer psn) {
		// use time zone to transfer database instants to LocalDateTime objects
		var area = entityManager.find(Area.class, areaNr);
		var userTimeZone = ZoneId.of(area.getTimeZoneName());
				
		Query query;
		// Exactly one key must be given; the other is passed as SQL null. Passing both or neither
		// throws IllegalStateException.
		if (lpn != null && psn == null) {
			query = entityManager
					.createNativeQuery("SELECT * FROM %s.extendible_permits(:areaNr, :lpn, null)".formatted("control"),
							Tuple.class)
					.setParameter("areaNr", areaNr)
					.setParameter("lpn", lpn);
		} else if (lpn == null && psn != null) {
			query = entityManager
					.createNativeQuery("SELECT * FROM %s.extendible_permits(:areaNr, null, :psn)".formatted("control"),
							Tuple.class)
					.setParameter("areaNr", areaNr)
					.setParameter("psn", psn);
		} else {
			throw new IllegalStateException("Exactly one of arguments (lpn, psn) has to be non null");
		}
		
		// The cast holds because both queries were created with Tuple.class.
		var resultDb = (List<Tuple>) query.getResultList();
		var result = new ArrayList<ExtendiblePermit>(resultDb.size());
		
		for (var o : resultDb) {
			var p = new ExtendiblePermit();
			
			var payInstant = o.get("res_pay_date_time", Instant.class);
			var payTrc = o.get("res_trc", Integer.class);
			var parkEndInstant = o.get("res_exp_date_time", Instant.class);
			var pdmId = o.get("res_pdm_id", Integer.class);
			
			// The payment key is the PDM id, the payment instant and the res_trc value from the
			// same row.
			var paymentId = new ExtensiblePermitDbId(pdmId, payInstant, payTrc);
			p.setPaymentId(paymentId);
			
			// The price is the base price plus the extension price, e.g. 2.00 + 1.50 = 3.50.
			// Unlike the PaymentTransaction constructor, trailing zeros are not stripped here.
			p.setPrice(
					o.get("res_base_price", BigDecimal.class).add(
							o.get("res_ext_price", BigDecimal.class)));
			// The permit's start is the payment time, not a separate column.
			p.setStart(ZonedDateTime.ofInstant(payInstant, userTimeZone).toLocalDateTime());
			p.setEnd(ZonedDateTime.ofInstant(parkEndInstant, userTimeZone).toLocalDateTime());
			p.setTariffName(o.get("res_tariff_name", String.class));
			p.setPermitNumber(o.get("res_base_permit_nr", Integer.class));
			p.setSellingPdmNumber(o.get("res_pdm_number", Integer.class));
			p.setSellingPdmName(o.get("res_pdm_name", String.class));
			// These int setters unbox the Integer columns, so the function must return non-null
			// values for them.
			p.setTolerance(o.get("res_tolerance_time", Integer.class));
			p.setPenaltyFee(o.get("res_penalty_value", BigDecimal.class));
			p.setParts(o.get("res_parts", Integer.class));
			p.setMaxParts(o.get("res_max_permits", Integer.class));
			p.setMaxDuration(o.get("res_max_duration", Integer.class));
			p.setMaxPrice(o.get("res_max_price", BigDecimal.class));
			
			result.add(p);
		}

		return result;
	}
}
