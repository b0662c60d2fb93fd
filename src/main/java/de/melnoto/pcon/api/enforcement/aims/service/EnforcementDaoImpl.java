/*
 * Looks up the LPN-enforced zones of an area identified by number and API key, and finds the
 * parking payments that count as valid permits for license plates in given zones. The zone lookup
 * uses JPQL. The permit lookup builds a native SQL query: a CTE collects qualifying payments, and
 * the outer query keeps each plate's latest-expiring rows. Rows with the same payment id are then
 * folded into one permit that lists every zone. Both methods read through the injected entity
 * manager and share no other state.
 */
package de.melnoto.pcon.api.enforcement.aims.service;

import de.melnoto.pcon.core.services.pdm_in.MessageParserHelper;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.EnforcementMode;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Data Access Object for the Enforcement logic.
 * 
 */
@Repository("defaultEnforcementDao")
public class EnforcementDaoImpl implements EnforcementDao {

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Returns empty only when no area matches both id and key; a matching area without LPN zones
	 * yields a present, empty set.
	 */
	public Optional<Set<EnfZone>> zones(int number, String apiKey) {
		try {
			Area area = entityManager.createQuery(
					"FROM Area WHERE id = :number AND apiKey = :apiKey", Area.class)
					.setParameter("number", number)
					.setParameter("apiKey", apiKey)
					.getSingleResult();
			List<Zone> zones = entityManager.createQuery(
					"FROM Zone WHERE area = :area AND enforcementMode = :enfLpn", Zone.class)
					.setParameter("area", area)
					.setParameter("enfLpn", EnforcementMode.LPN)
					.getResultList();
			return Optional.of(zones.stream()
					.map(EnfZone::new)
					.collect(Collectors.toSet()));
		} catch (NoResultException noResult) {
			return Optional.empty();
		}
	}

	@Override
	public Set<EnfPermit> validPermits(
			Collection<Integer> zoneIds,
			Collection<String> licensePlates,
			Duration gracePeriod) {

		// With no zones nothing can match, so this returns before any query is built.
		if (zoneIds.isEmpty()) {
			return Collections.emptySet();
		}

		final Set<String> normalizedLicensePlates = licensePlates.stream()
				.map(MessageParserHelper::parseLcn)
				.collect(Collectors.toSet());

		// A payment qualifies if it began at or before now and expired no earlier than the grace
		// period ago; with now at 12:00 and a 10-minute grace, expiry at 11:55 counts but 11:45
		// does not.
		OffsetDateTime timeToCheck = DateTimeUtils.serverNowO();
		Map<String, Object> qParams = new HashMap<>();
		qParams.put("timeStart", timeToCheck);
		qParams.put("timeEnd", timeToCheck.minus(gracePeriod));
		// The native query compares the column with the enum's ordinal, so reordering the
		// EnforcementMode constants would change which zones match.
		qParams.put("enfModLpn", EnforcementMode.LPN.ordinal());
		qParams.put("zoneIds", zoneIds);

		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("WITH valid_permits AS ( ");
		// Query parking transactions which are valid now for the given zone IDs.
		queryBuilder.append((""
				// --- BEGIN ---
				+ "SELECT lpn, payment.pdm_id, pay_ts, tracer, expiration_ts, "
				+ "zon_id, amount, currency, pdm_number, pdm_name, tai_name "
				+ "FROM %1$s.payment "
				+ "JOIN %1$s.pdm ON payment.pdm_id = pdm.pdm_id "
				+ "JOIN %1$s.zone ON pdm_zone_id = zon_id "
				+ "LEFT JOIN %1$s.tariff_info ON tai_id = tariff_info_id "
				+ "WHERE pay_ts <= :timeStart AND expiration_ts >= :timeEnd "
				// Purchase, RTP logon and RTP payments count as permits.
				+ "AND pay_reason in ('%2$s', '%3$s', '%4$s') "
				+ "AND zon_id in (:zoneIds) AND zon_enforcement = :enfModLpn")
				// ---  END  ---
				.formatted("control",
						PaymentReason.PURCHASE.name(),
						PaymentReason.RTP_LOGON.name(),
						PaymentReason.RTP.name())
		);
		// Add lpn filtering.
		queryBuilder.append(" ");
		// Without plates every non-blank plate in the zones matches; otherwise the parsed plates
		// are bound, so inputs that parse alike are matched once.
		if (licensePlates.isEmpty()) {
			queryBuilder.append("AND lpn is not null and lpn != '' ");
		} else {
			queryBuilder.append("AND lpn in (:licensePlates) ");
			qParams.put("licensePlates", normalizedLicensePlates);
		}
		queryBuilder.append(") ");
		// Query to return only latest valid one per license plate.
		// --- BEGIN ---
		queryBuilder.append(""
				+ "SELECT * FROM (SELECT lpn, MAX(expiration_ts) as max_exp_time "
				+ "FROM valid_permits GROUP BY lpn) AS x "
				+ "JOIN valid_permits AS perms on perms.lpn = x.lpn AND expiration_ts = max_exp_time"
		);
		// ---  END  ---

		Query query = entityManager.createNativeQuery(queryBuilder.toString());
		// Binding happens only after the SQL is complete, because the licensePlates parameter
		// exists only when its IN clause was appended.
		for (var entry : qParams.entrySet()) {
			query.setParameter(entry.getKey(), entry.getValue());
		}
		@SuppressWarnings("unchecked")
		List<Object[]> qResult = query.getResultList();

		// Result: lpn, max_exp_time, then the valid_permits columns starting with lpn
		Set<EnfPermit> permits = LinkedHashSet.newLinkedHashSet(qResult.size());
		for (Object[] r : qResult) {
			String lpn = (String) r[2];
			Integer pdmId = (Integer) r[3];
			Instant validFromTimeStamp = (Instant) r[4];
			Integer tracer = (Integer) r[5];
			Instant validToTimeStamp = (Instant) r[6];
			Integer zoneId = (Integer) r[7];

			// Timestamps are shifted to the server's default zone, and validFrom becomes part of
			// the payment id used for merging below.
			OffsetDateTime validFrom = OffsetDateTime.ofInstant(validFromTimeStamp, ZoneId.systemDefault());
			OffsetDateTime validTo = OffsetDateTime.ofInstant(validToTimeStamp, ZoneId.systemDefault());
			PaymentTransactionId payId = new PaymentTransactionId(entityManager.getReference(Pdm.class, pdmId),
					validFrom, tracer);

			// The search is linear in the permits built so far, so total work grows with the
			// square of the row count.
			Optional<EnfPermit> optPermit = permits.stream().filter(p -> p.getId().equals(payId)).findAny();
			if (optPermit.isPresent()) {
				// There are more valid parking transactions for this licence plate.
				// Register the new zone to the permit.
				optPermit.get().getValidInZones().add(zoneId);
			} else {
				// This is the new valid permit.
				EnfPermit p = new EnfPermit();
				p.setId(payId);
				p.setLicensePlate(lpn);
				p.setValidFrom(validFrom);
				p.setValidTo(validTo);
				// A TreeSet keeps the zone ids sorted and ignores a zone added twice.
				p.setValidInZones(new TreeSet<>());
				p.setPrice((BigDecimal) r[8]);
				p.setCurrency((String) r[9]);
				p.setPdmNumber((Integer) r[10]);
				p.setPdmName((String) r[11]);
				p.setTariffName((String) r[12]);
				p.getValidInZones().add(zoneId);
				permits.add(p);
			}
		}

		// Insertion order follows the result rows, and the query has no ORDER BY, so the order is
		// whatever the database returns.
		return permits;
	}

}
