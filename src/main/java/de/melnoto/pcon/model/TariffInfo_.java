/*
 * Exposes the TariffInfo attributes to Criteria queries in two forms: typed attribute fields,
 * which the provider fills at startup, and plain name constants for string-based paths.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA meta model for tariff info.
 */
@StaticMetamodel(TariffInfo.class)
public abstract class TariffInfo_ {

    /**
     * These names must equal the entity's field names, since a wrong one is only detected when a
     * query resolves the path.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String VISIBLE = "visible";
    public static final String EPOS = "epos";

    // single attributes
    public static volatile EntityType<TariffInfo> class_;
    public static volatile SingularAttribute<TariffInfo, Integer> id;
    public static volatile SingularAttribute<TariffInfo, String> name;
    public static volatile SingularAttribute<TariffInfo, Boolean> visible;
    public static volatile SingularAttribute<TariffInfo, Boolean> epos;
}
