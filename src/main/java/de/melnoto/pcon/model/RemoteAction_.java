/*
 * Static JPA metamodel for RemoteAction, giving string names and provider-assigned typed handles
 * for each of its eight attributes, for use in criteria queries.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.model.appmanagement.User;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(value = RemoteAction.class)
public abstract class RemoteAction_ {

    public static final String ID = "id";
    public static final String CODE = "code";
    /**
     * PARMETERS spells the field name exactly as the entity declares it, parmeters, so
     * string-based lookups must use this constant.
     */
    public static final String PARMETERS = "parmeters";
    public static final String STATE = "state";
    public static final String SUBMIT_DATE = "submitDate";
    public static final String PDM = "pdm";
    public static final String REQUESTER = "requester";
    public static final String RESULT = "result";

    public static volatile EntityType<RemoteAction> class_;

    public static volatile SingularAttribute<RemoteAction, Integer> id;
    /**
     * code is typed Integer here although the field is a primitive int, so criteria values bind as
     * Integer.
     */
    public static volatile SingularAttribute<RemoteAction, Integer> code;
    public static volatile SingularAttribute<RemoteAction, String> parmeters;
    public static volatile SingularAttribute<RemoteAction, RemoteActionState> state;
    public static volatile SingularAttribute<RemoteAction, OffsetDateTime> submitDate;
    public static volatile SingularAttribute<RemoteAction, Pdm> pdm;
    public static volatile SingularAttribute<RemoteAction, User> requester;
    public static volatile SingularAttribute<RemoteAction, StatusMessage> result;

}
