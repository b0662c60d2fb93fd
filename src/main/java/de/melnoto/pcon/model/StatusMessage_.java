/*
 * Static JPA metamodel for the StatusMessage entity, used to build type-checked Criteria queries.
 * The persistence provider fills the volatile attribute fields when the persistence unit starts.
 * Until then they are null, so nothing should read them during static initialization.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(StatusMessage.class)
public abstract class StatusMessage_ {

    /**
     * The string constants repeat the attribute names for string-based paths such as
     * root.get(TRACER). Each must match the entity's field name exactly, because a mismatch only
     * fails at runtime.
     */
    public static final String ID = "id";
    public static final String TRACER = "tracer";
    public static final String PDM_TIME = "pdmTime";
    public static final String SERVER_TIME = "serverTime";
    public static final String MESSAGE_CONFIG = "messageConfig";
    public static final String PDM = "pdm";
    public static final String REASON = "reason";

    // single attributes
    public static volatile EntityType<StatusMessage> class_;
    public static volatile SingularAttribute<StatusMessage, Long> id;
    public static volatile SingularAttribute<StatusMessage, Integer> tracer;
    public static volatile SingularAttribute<StatusMessage, OffsetDateTime> pdmTime;
    public static volatile SingularAttribute<StatusMessage, OffsetDateTime> serverTime;
    public static volatile SingularAttribute<StatusMessage, MessageConfigDefault> messageConfig;
    public static volatile SingularAttribute<StatusMessage, Pdm> pdm;
    public static volatile SingularAttribute<StatusMessage, String> reason;
}
