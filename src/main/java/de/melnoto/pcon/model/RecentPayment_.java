/*
 * Static JPA metamodel for RecentPayment: names and typed handles for id, received and the lazily
 * joined payment. The provider assigns each handle at startup, and each is null before then.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(RecentPayment.class)
public abstract class RecentPayment_ {

    public static final String ID = "id";
    public static final String RECEIVED = "received";
    public static final String PAYMENT = "payment";

    public static volatile EntityType<RecentPayment> class_;

    public static volatile SingularAttribute<RecentPayment, Long> id;
    public static volatile SingularAttribute<RecentPayment, OffsetDateTime> received;
    public static volatile SingularAttribute<RecentPayment, PaymentTransaction> payment;

}
