/*
 * Static JPA metamodel for PdmStatus: String constants give the attribute names, and the volatile
 * fields, filled by the provider at startup, give typed handles for criteria queries on id and the
 * four associations.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.model.appmanagement.User;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PdmStatus.class)
public abstract class PdmStatus_ {

    public static final String ID = "id";
    public static final String STATUS_MESSAGE = "statusMessage";
    public static final String MESSAGE_CONFIG = "messageConfig";
    public static final String PDM = "pdm";
    public static final String ACQUIRER = "acquirer";

    public static volatile EntityType<PdmStatus> class_;

    /**
     * The id handle is Long, matching the entity's Long key.
     */
    public static volatile SingularAttribute<PdmStatus, Long> id;
    public static volatile SingularAttribute<PdmStatus, StatusMessage> statusMessage;
    public static volatile SingularAttribute<PdmStatus, MessageConfigDefault> messageConfig;
    public static volatile SingularAttribute<PdmStatus, Pdm> pdm;
    public static volatile SingularAttribute<PdmStatus, User> acquirer;

}
