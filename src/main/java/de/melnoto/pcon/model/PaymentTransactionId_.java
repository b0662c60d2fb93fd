/*
 * Typed JPA metamodel for the composite key PaymentTransactionId; class_ is an EmbeddableType, not
 * an EntityType, so queries reach these three attributes through the owning entity's embedded id.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;

@StaticMetamodel(PaymentTransactionId.class)
public abstract class PaymentTransactionId_ {

	public static final String PDM_TIME = "pdmTime";
	public static final String PDM = "pdm";
	public static final String TRC = "trc";

	public static volatile EmbeddableType<PaymentTransactionId> class_;

	public static volatile SingularAttribute<PaymentTransactionId, OffsetDateTime> pdmTime;
	public static volatile SingularAttribute<PaymentTransactionId, Pdm> pdm;
	public static volatile SingularAttribute<PaymentTransactionId, Integer> trc;

}
