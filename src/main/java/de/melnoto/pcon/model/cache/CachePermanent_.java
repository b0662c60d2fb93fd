/*
 * Metamodel of the permanent cache entity. Queries typically select an entry by its type and read
 * its stored value together with the lastId recorded alongside it.
 */
package de.melnoto.pcon.model.cache;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA meta model for the permanent cache entity.
 */
@StaticMetamodel(CachePermanent.class)
public abstract class CachePermanent_ {

    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String LAST_ID = "lastId";

    public static volatile EntityType<CachePermanent> class_;
    public static volatile SingularAttribute<CachePermanent, Integer> id;
    /**
     * The attribute is typed with the CachePermanentEntryType enum, so predicates compare against
     * its constants, for example PAYMENT_FILTER.
     */
    public static volatile SingularAttribute<CachePermanent, CachePermanentEntryType> type;
    public static volatile SingularAttribute<CachePermanent, String> value;
    public static volatile SingularAttribute<CachePermanent, Long> lastId;
}
