/*
 * Answers payment-filter lookups from one JSON row in control.cache_permanent, keyed by type
 * PAYMENT_FILTER, and keeps it current incrementally. Each request reads the highest recent
 * payment id, loads the cached row (or an empty default) and scans only the payment ids from the
 * row's last_id up to that maximum. It then unions the per-area reasons, types and tariffs into
 * the cached list. The row is written back only when the scan was slow or the row did not exist
 * yet, and the result is finally filtered to the caller's areas.
 */
package de.melnoto.pcon.core.look_up.payment_filters;

import de.melnoto.pcon.model.Area;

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
 * Provide payment filter lookups backed by a permanent cache in the database.
 */
@Service
public class DbLookupPaymentFilterService {

    private static final Logger log = LoggerFactory
            .getLogger(DbLookupPaymentFilterService.class);
    
    @Autowired
    private ObjectMapper objectMapper;
    
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;
    

    /**
     * A save happens only when a scan takes longer than this. A 250 ms scan is saved; a 150 ms
     * scan against an existing row is not, so the next call scans the same id range again.
     */
    private static final Duration PERSISTENCE_THRESHOLD = 
            Duration.ofMillis(200);
    
    private static final String CACHE_KEY = "PAYMENT_FILTER";

    private final static String SQL_RECENT_PAYMENT_MAX_ID = "SELECT "
            + "max(id) "
            + "FROM control.payment_recent";
    
    private final static String SQL_SELECT_CACHED_VALUES = "SELECT "
            + "id, value::text, last_id "
            + "FROM control.cache_permanent "
            + "WHERE type='" + CACHE_KEY + "'";
    
    private final static String SQL_UPDATE_CACHED_VALUE = "UPDATE "
            + "control.cache_permanent "
            + "SET value = :json::jsonb, last_id = :lastId "
            + "WHERE type = '" + CACHE_KEY + "'";
    
    private final static String SQL_INSERT_CACHED_VALUE = "INSERT INTO "
            + "control.cache_permanent "
            + "(value, type, last_id) "
            + "values(:json::jsonb, '" + CACHE_KEY + "', :lastId);";
    
    /**
     * BETWEEN includes both ends, so the payment at the stored last id is scanned again each time;
     * merging is a set union, so the repeat adds nothing. GROUP BY yields at most one row per
     * area, and the format call puts the schema name into each %1$s.
     */
    private final static String SQL_SCAN_PAYMENT_TABLE = """
            SELECT
              zon_area_id,
              array_agg(DISTINCT payment.pay_reason)::varchar[],
              array_agg(DISTINCT payment.pay_type)::varchar[],
              array_agg(DISTINCT payment.tariff_info_id)
            FROM %1$s.payment_recent
            JOIN %1$s.payment ON payment.pay_ts = payment_recent.pay_ts AND payment.pdm_id = payment_recent.pdm_id
            JOIN %1$s.pdm ON pdm.pdm_id = payment_recent.pdm_id
            JOIN %1$s.zone ON pdm.pdm_zone_id = zone.zon_id
            WHERE %1$s.payment_recent.id BETWEEN :idStart AND :idEnd
            GROUP BY zone.zon_area_id""".formatted("control");

    
    /**
     * Synchronized so that two calls on this bean cannot interleave the read, merge and write of
     * the shared cache row.
     */
    public synchronized List<PaymentFilterLookupDto> getPaymentFilters(
            final Collection<Area> areas) {
        
        Set<Integer> areaIds = areas.stream()
                .map(Area::getId)
                .collect(Collectors.toSet());
        
        // Only cached entries whose area is among the requested ids are returned. For requested
        // areas {3, 5} and cached entries for 3 and 4, only the entry for area 3 comes back.
        return loadPaymentsCache().stream()
            .filter(c -> areaIds.contains(c.getArea()))
            .toList();
    }
    
    
    private List<PaymentFilterLookupDto> loadPaymentsCache() {
        // max(id) is NULL on an empty table, which becomes 0 here, so the scan range then
        // collapses to 0..0 or below the stored last id.
        long maxPaymentId = Objects.requireNonNullElse(
                jdbcTemplate.queryForObject(SQL_RECENT_PAYMENT_MAX_ID, 
                        new MapSqlParameterSource(), Long.class), 0L);
        
        
        CachePaymentFiltersDto cachedPaymentFilters = null;
        
        // Only the no-row case is caught. If more than one row has this type, Spring throws a
        // result-size exception that propagates to the caller.
        try {
            cachedPaymentFilters = jdbcTemplate.queryForObject(
                    SQL_SELECT_CACHED_VALUES, 
                    new MapSqlParameterSource(),
                    new CachePaymentFilterRowMapper(objectMapper));

        } catch (EmptyResultDataAccessException e) {
            log.info("Payment meta data was not found in cache. New ones "
                    + "will be created.");
        }
        
        cachedPaymentFilters = Objects.requireNonNullElseGet(
                cachedPaymentFilters, 
                CachePaymentFiltersDto::makeDefault);
        
        // a scan must be performed
        Instant tableScanStartInstant = Instant.now();
        
        // The scan runs on every call, even when no new payments arrived since the stored last id.
        List<PaymentScanRowDto> paymentScanResult = scanPaymentTable(
                cachedPaymentFilters.getLastUsedId(), maxPaymentId);
        
        Duration tableScanDuration = Duration.between(tableScanStartInstant, 
                Instant.now());

        
        // The cached list is changed in place, so the returned list includes the fresh scan data
        // whether or not it is saved.
        mergeData(cachedPaymentFilters.getAreas(), paymentScanResult);
        
        if (tableScanDuration.compareTo(PERSISTENCE_THRESHOLD) > 0 
                || cachedPaymentFilters.getId() == null) {
            
            log.info("Payment table scan took {} ms. Saving to permanent "
                    + "cache.", tableScanDuration.toMillis());
            // The stored last id is the maximum read before the scan, so payments added after that
            // read are left for a later scan.
            saveCache(cachedPaymentFilters, maxPaymentId);
        }
        
        return cachedPaymentFilters.getAreas();
    }
    
    
    /**
     * The row's id only selects between update and insert; the update itself matches on the type
     * key.
     */
    private void saveCache(final CachePaymentFiltersDto cachedPaymentFilters, 
            final long lastId) {
        
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("json", objectMapper.writeValueAsString(
                    cachedPaymentFilters.getAreas()));
            params.addValue("lastId", lastId);
            
            if (cachedPaymentFilters.getId() != null) {
                jdbcTemplate.update(SQL_UPDATE_CACHED_VALUE, params);
                
            } else {
                jdbcTemplate.update(SQL_INSERT_CACHED_VALUE, params);
            }
            
        } catch (JacksonException e) {
            // When serialization fails, nothing is written and the database keeps the previous
            // row.
            log.error("Failed to save cached payment enums.", e);
        }
    }


    private void mergeData(List<PaymentFilterLookupDto> cache, 
            final List<PaymentScanRowDto> scanResult) {
        
        // Collected before new entries are appended, so this set holds only the areas that were
        // already cached.
        Set<Integer> cachedAreaIds = cache.stream()
                .map(PaymentFilterLookupDto::getArea)
                .collect(Collectors.toSet());
        
        // there is a cache entry for given area
        // fill enums that are found in table scan to pre-existing cache row
        cache.forEach(c -> updateCachedValue(c, scanResult));
        
        // all new rows/areas that are not already in cache
        // create separate cache rows 
        // fill enums that are found in table scan
        List<PaymentScanRowDto> notInCache = scanResult.stream()
            .filter(s -> ! cachedAreaIds.contains(s.getArea()))
            .collect(Collectors.toList());
        
        notInCache.stream()
            .forEach(sr -> {
                // Areas seen for the first time take the scan row's sets directly, and later
                // merges add into those same sets.
                PaymentFilterLookupDto co = new PaymentFilterLookupDto();
                co.setArea(sr.getArea());
                co.setPaymentReasons(sr.getPaymentReasons());
                co.setPaymentTypes(sr.getPaymentTypes());
                co.setTariffIds(sr.getTariffIds());
                
                cache.add(co);
            });
    }


    /**
     * The scan query groups by area, so findFirst picks the one scan row for this area, if any.
     * Its values are added into the cached sets through the getters.
     */
    private void updateCachedValue(PaymentFilterLookupDto cache, 
            List<PaymentScanRowDto> scanResult) {
        scanResult.stream()
            .filter(v -> cache.getArea().equals(v.getArea()))
            .findFirst()
            .ifPresent(sr -> {                    
                cache.getPaymentReasons().addAll(sr.getPaymentReasons());
                cache.getPaymentTypes().addAll(sr.getPaymentTypes());
                cache.getTariffIds().addAll(sr.getTariffIds());
            });
    }


    private List<PaymentScanRowDto> scanPaymentTable(
            final long from, 
            final long to) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("idStart", from);
        parameters.addValue("idEnd", to);

        return jdbcTemplate.query(SQL_SCAN_PAYMENT_TABLE, parameters, 
                new PaymentScanRowMapper());
    }
}
