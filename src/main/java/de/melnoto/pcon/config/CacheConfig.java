/*
 * Builds the application's cache manager with three fixed Caffeine caches, each sized from the
 * injected ScalableResourcesConfigurationService and each with its own expiry policy. When an area
 * is deleted, it clears two of them. The bean method stores the manager it creates in a field, and
 * the AreaDeletedEvent listener reads that field, so the listener assumes cacheManager() has
 * already run on this instance. The tracer guard keeps its entries when an area is deleted.
 */
package de.melnoto.pcon.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import de.melnoto.pcon.core.events.AreaDeletedEvent;
import de.melnoto.pcon.core.services.pdm_in.ScalableResourcesConfigurationService;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

@Configuration
public class CacheConfig {

    private static final Logger log = LoggerFactory.getLogger(CacheConfig.class);
    /**
     * Region names for the caches. Callers must use these exact strings, because the manager holds
     * only the three caches registered in cacheManager().
     */
    public static final String APP_CACHE_REGION_TRACER_GUARD = "tracer-guard";
    public static final String APP_CACHE_REGION_FWD_RULES = "fwd-rules";
    public static final String APP_CACHE_REGION_AREA_PARTNER = "area-partner";

    @Autowired
    private ScalableResourcesConfigurationService resCfg;

    private CacheManager cacheManager;
    @Bean
    CacheManager cacheManager() {
        SimpleCacheManager simpleCacheManager = new SimpleCacheManager();
        // setCaches fixes the whole set of caches up front, so a name outside this list has no
        // cache in this manager.
        simpleCacheManager.setCaches(List.of(
                buildTrcCache(),
                buildMessageForwardingRulesCache(),
                buildPartnerConfiguration()));
        cacheManager = simpleCacheManager;
        return simpleCacheManager;
    }

    /**
     * Entries expire one day after they are written, however often they are read. maximumSize can
     * evict them earlier once the cache is full.
     */
    private CaffeineCache buildTrcCache() {
        // Cache to protect against duplicate transactions
        return new CaffeineCache(APP_CACHE_REGION_TRACER_GUARD, Caffeine.newBuilder()
                .initialCapacity(resCfg.crTracerGuardInit)
                .maximumSize(resCfg.crTracerGuardMax)
                .expireAfterWrite(Duration.ofDays(1))
                .recordStats()
                .build());
    }

    /**
     * Expiry counts from the write, not the last read, so a cached rule is reloaded at most one
     * hour after it was stored.
     */
    private CaffeineCache buildMessageForwardingRulesCache() {
        // Cache for message forwarding rules
        return new CaffeineCache(APP_CACHE_REGION_FWD_RULES, Caffeine.newBuilder()
                .initialCapacity(resCfg.crFwdRulesInit)
                .maximumSize(resCfg.crFwdRulesMax)
                .expireAfterWrite(Duration.ofHours(1))
                .recordStats()
                .build());
    }

    /**
     * Uses expireAfterAccess. For example, an entry read once a day never expires by time and
     * leaves only through the size limit or a clear.
     */
    private CaffeineCache buildPartnerConfiguration() {
        // Cache for partner configuration
        return new CaffeineCache(APP_CACHE_REGION_AREA_PARTNER, Caffeine.newBuilder()
                .initialCapacity(resCfg.crAreaPartnersInit)
                .maximumSize(resCfg.crAreaPartnersMax)
                .expireAfterAccess(Duration.ofDays(7))
                .recordStats()
                .build());
    }

    /**
     * Clears both caches in full. The event's area id is only logged and is not used to pick which
     * entries to remove.
     */
    @EventListener
    public void onApplicationEvent(AreaDeletedEvent event) {
        log.info("Evicting forwarding rule cache, because Area {} was deleted.", event.getAreaId());
        // getCache can return null for a name the manager does not hold. Optional then skips the
        // clear instead of failing.
        Optional.ofNullable(cacheManager.getCache(APP_CACHE_REGION_FWD_RULES)).ifPresent(Cache::clear);
        log.info("Evicting partner configuration cache, because Area {} was deleted.", event.getAreaId());
        Optional.ofNullable(cacheManager.getCache(APP_CACHE_REGION_AREA_PARTNER)).ifPresent(Cache::clear);
    }
}
