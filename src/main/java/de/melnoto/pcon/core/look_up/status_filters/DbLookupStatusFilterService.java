package de.melnoto.pcon.core.look_up.status_filters;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.repositories.MessageConfigDefaultRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * A service to list the status message numbers found in the logbook, grouped by
 * area. To speed up the query a simple caching mechanism is used. If the scan takes
 * more than 200ms to finish, or no cache exists yet, the data will be saved in the database.
 *
 */
@Service
public class DbLookupStatusFilterService {
	private static final Logger log = LoggerFactory.getLogger(DbLookupStatusFilterService.class);
	
	@Autowired
	private ObjectMapper objectMapper;
	@Autowired
	private NamedParameterJdbcTemplate jdbcTemplate;
	@Autowired
	private MessageConfigDefaultRepository msgDefaultRepo;
	/**
	 * Scans taking longer than this are saved to the permanent cache.
	 */
	private static final Duration PERSISTENCE_TRESHOLD = Duration.ofMillis(200);
	private static final String DB_SCHEMA = "control";
	private static final String CACHE_KEY = "STATUS_FILTER";
	private static final String LOGBOOK_TABLE = DB_SCHEMA+".logbook";
	/**
	 * On an empty logbook, max() returns a single row holding null, which becomes 0 below.
	 */
	private static final String SQL_LOGBOOK_MAX_ID = "SELECT max(log_id) FROM "+LOGBOOK_TABLE;
	private static final String SQL_SELECT_CACHED_VALUES = "SELECT id, value::text, last_id"
			+ " FROM "+DB_SCHEMA+".cache_permanent WHERE type='"+CACHE_KEY+"'";
	private static String sqlUpdateCahcedValue = "UPDATE "+DB_SCHEMA+".cache_permanent"
			+ " SET value = :json::jsonb, last_id = :lastId"
			+ " WHERE type = '"+CACHE_KEY+"'";
	private static String sqlInsertCahcedValue = "INSERT INTO "+DB_SCHEMA+".cache_permanent"
			+ " (value, type, last_id) values"
			+ "(:json::jsonb, '"+CACHE_KEY+"', :lastId);";
	/**
	 * Returns one row per area with the distinct message numbers in the id window. %1$s is the
	 * schema and %2$s the logbook table.
	 */
	private static final String SQL_SCAN_STATUS_TABLE = """
			SELECT zon_area_id, array_agg(DISTINCT log_msg_nr) FROM %2$s
			JOIN %1$s.pdm ON pdm_id = log_pdm_id JOIN %1$s.zone ON pdm_zone_id = zon_id \
			WHERE log_id BETWEEN :idStart AND :idEnd \
			GROUP BY zon_area_id""".formatted(DB_SCHEMA, LOGBOOK_TABLE);
	
	/**
	 * Filter the cache by the given areas. No other filter by privileges is applied.
	 * @param areas The areas to return the status filters for.
	 * @param includeAll If false, only essential status messages are returned.
	 * @return The status filters of the given areas.
	 */
	public synchronized List<StatusFilterLookupDto> getStatusFilters(Collection<Area> areas, boolean includeAll) {
		// The method is synchronized so that loading, scanning, merging and saving the cache run
		// one call at a time within this service instance.
		Set<Integer> areaIds = areas.stream()
				.map(Area::getId)
				.collect(Collectors.toSet());
		return loadStatusCache(includeAll).stream()
				.filter(c -> areaIds.contains(c.getArea()))
				.toList();
	}

	/**
	 * The scan covers log ids from the cached last_id up to the current maximum, both inclusive.
	 * The row at last_id is scanned again each time, which is harmless because statuses merge into
	 * sets.
	 */
	private Collection<StatusFilterLookupDto> loadStatusCache(boolean includeAll) {
		// Get limit for scan
		long maxPaymentId = Objects.requireNonNullElse(
				jdbcTemplate.queryForObject(SQL_LOGBOOK_MAX_ID, new MapSqlParameterSource(),
				Long.class), 0L);
		
		// Load existing cache
		CacheStatusFiltersDto cachedStatusFiltes = null;
		try {
			cachedStatusFiltes = jdbcTemplate.queryForObject(
					SQL_SELECT_CACHED_VALUES,
					new MapSqlParameterSource(),
					new CacheStatusFilterRowMapper(objectMapper));
		} catch (EmptyResultDataAccessException e) {
			log.info("Status meta data was not found in cache. New ones will be created.");
		}
		// This only replaces the empty-result case. When a row exists, the mapper always returns
		// an object.
		cachedStatusFiltes = Objects.requireNonNullElseGet(cachedStatusFiltes, CacheStatusFiltersDto::makeDefault);
		
		// Scan table
		Instant tableScanStartInstant = Instant.now();
		List<StatusScanRowDto> statusScanResult = scanStatusTable(
				cachedStatusFiltes.getLastUsedId(), maxPaymentId);
		Duration tableScanDuration = Duration.between(tableScanStartInstant, Instant.now());
		
		// Update from table and persist
		mergeData(cachedStatusFiltes.getAreas(), statusScanResult);
		// The merged result is persisted only if the scan took longer than 200 ms or no row exists
		// yet (a null id means insert). Otherwise it serves this call only, and the next call
		// rescans from the old last_id.
		if (tableScanDuration.compareTo(PERSISTENCE_TRESHOLD) > 0 || cachedStatusFiltes.getId() == null) {
			log.trace("Status table scan took {} ms. Saving to permanent cache.", tableScanDuration.toMillis());
			saveCache(cachedStatusFiltes, maxPaymentId);
		}
		
		// Filter only essential status messages
		List<StatusFilterLookupDto> areaMessages = cachedStatusFiltes.getAreas();
		// This filter changes the status sets in place. It must stay after saveCache, or
		// non-essential numbers would be written out and lost from the cache.
		if(!includeAll) {
			Set<Short> essentialStatusNumbers = msgDefaultRepo.findByEssentialTrue().stream()
					.map(mc -> mc.getNumber()).collect(Collectors.toSet());
			for (StatusFilterLookupDto aDto : areaMessages) {
				Set<Short> smList = aDto.getStatuses().stream()
						.filter(essentialStatusNumbers::contains)
						.collect(Collectors.toSet());
				aDto.setStatuses(smList);
			}
		}
		return areaMessages;
	}
	
	/**
	 * An existing row (id set) is updated, otherwise one is inserted. lastId becomes the start of
	 * the next scan. If serialisation fails, it is logged and nothing is written.
	 */
	private void saveCache(CacheStatusFiltersDto cachedPaymentFiltes, long lastId) {
		try {
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("json", objectMapper.writeValueAsString(cachedPaymentFiltes.getAreas()));
			params.addValue("lastId", lastId);
			
			if (cachedPaymentFiltes.getId() != null) {
				jdbcTemplate.update(sqlUpdateCahcedValue, params);
			} else {
				jdbcTemplate.update(sqlInsertCahcedValue, params);
			}
		} catch (JacksonException e) {
			log.error("Failed to save cached payment enums.", e);
		}
	}

	/**
	 * Updates the cached values with the values from the scan.
	 * <ul>
	 * <li>All cached areas are updated.</li>
	 * <li>Areas from the scan that are not in the cache get added.</li>
	 * </ul>
	 * @param cache Reference to the cached value
	 * @param scanResult The result of the scan
	 */
	private void mergeData(List<StatusFilterLookupDto> cache, List<StatusScanRowDto> scanResult) {
		// Areas are matched by id. Scan rows for cached areas are merged into the cached sets, and
		// the others are appended as new entries, so the cache list must be mutable.
		Set<Integer> cachedAreaIds = cache.stream()
				.map(StatusFilterLookupDto::getArea)
				.collect(Collectors.toSet());
		// Update the cached values
		cache.forEach(c -> updateCachedValue(c, scanResult));
		// Collect the values that are not yet in the cache
		List<StatusScanRowDto> notInCache = scanResult.stream()
				.filter(s -> !cachedAreaIds.contains(s.getArea()))
				.collect(Collectors.toList());
		// Create new records
		notInCache.stream().forEach(sr -> {
			StatusFilterLookupDto co = new StatusFilterLookupDto();
			co.setArea(sr.getArea());
			co.setStatuses(sr.getStatuses());
			cache.add(co);
		});
	}
	
	/**
	 * Statuses are only ever added, never removed, so a number stays cached once it has been seen.
	 * The int area from the scan is boxed for the equals call.
	 */
	private void updateCachedValue(StatusFilterLookupDto cache, List<StatusScanRowDto> scanResult) {
		scanResult.stream()
		.filter(v -> cache.getArea().equals(v.getArea()))
		.findFirst()
		.ifPresent(sr -> cache.getStatuses().addAll(sr.getStatuses()));
	}
	

	/**
	 * Runs a scan over the logbook table in the DB.
	 * @param from Start scanning from this ID.
	 * @param to Scan up to this ID.
	 * @return The data from the scan.
	 */
	private List<StatusScanRowDto> scanStatusTable(long from, long to) {
		// Both bounds are inclusive because the query uses BETWEEN.
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		
		parameters.addValue("idStart", from);
		parameters.addValue("idEnd", to);
		
		return jdbcTemplate.query(SQL_SCAN_STATUS_TABLE, parameters, new StatusScanRowMapper());
	}

}
