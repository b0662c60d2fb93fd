package de.melnoto.pcon.model.cache;

/**
 * Type of permanent cache entry.
 */
public enum CachePermanentEntryType {
    /**
     * Payment filter
     */
    PAYMENT_FILTER,

    /**
     * Status filter
     */
    STATUS_FILTER,

    /**
     * Evicted entries for GDPR jobs
     */
    GDPR_EVICTION,
}
