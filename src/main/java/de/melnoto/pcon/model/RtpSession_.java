/*
 * Static JPA metamodel for RtpSession, with names and typed handles for id, name and the payments
 * list; payments is a ListAttribute, so it yields a ListJoin in criteria. The provider assigns the
 * handles at startup.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RtpSession.class)
public abstract class RtpSession_ {

    public static final String ID = "id";
    public static final String PAYMENTS = "payments";
    public static final String NAME = "name";

    public static volatile EntityType<RtpSession> class_;

    public static volatile SingularAttribute<RtpSession, Integer> id;
    public static volatile ListAttribute<RtpSession, PaymentTransaction> payments;
    public static volatile SingularAttribute<RtpSession, String> name;

}
