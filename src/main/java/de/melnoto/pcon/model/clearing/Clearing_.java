/*
 * Root metamodel of the clearing hierarchy. CardClearing_ and CashClearing_ extend it, and
 * OcifCardClearing_ extends it through CardClearing_, so the attributes declared here are
 * reachable from every subclass metamodel. Each subclass declares its own class_ field. That field
 * hides this one for the subclass's entity type.
 */
package de.melnoto.pcon.model.clearing;

import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

@StaticMetamodel(Clearing.class)
public abstract class Clearing_ {

    public static final String ID = "id";
    public static final String PDM = "pdm";
    public static final String PDM_TIME = "pdmTime";
    public static final String SERVER_TIME = "serverTime";
    public static final String CURRENCY = "currency";
    public static final String CLEARING_NUMBER = "clearingNumber";
    public static final String TRACER = "tracer";
    public static final String ASN = "asn";
    public static final String VALUE_SOLD = "valueSold";
    public static final String VALUE_LIFE_LONG = "valueLifeLong";
    public static final String TICKET_COUNT = "ticketCount";
    public static final String PAYMENT_TYPE = "paymentType";

    public static volatile EntityType<Clearing> class_;
    /**
     * These attributes are typed on Clearing. Because Path.get accepts a SingularAttribute for any
     * supertype of the root's type, they also work on subclass roots such as CashClearing. The
     * provider assigns them at startup, and they stay null before that.
     */
    public static volatile SingularAttribute<Clearing, Long> id;
    public static volatile SingularAttribute<Clearing, Pdm> pdm;
    public static volatile SingularAttribute<Clearing, OffsetDateTime> pdmTime;
    public static volatile SingularAttribute<Clearing, OffsetDateTime> serverTime;
    public static volatile SingularAttribute<Clearing, String> currency;
    public static volatile SingularAttribute<Clearing, Integer> clearingNumber;
    public static volatile SingularAttribute<Clearing, Integer> tracer;
    public static volatile SingularAttribute<Clearing, Integer> asn;
    public static volatile SingularAttribute<Clearing, BigDecimal> valueSold;
    public static volatile SingularAttribute<Clearing, BigDecimal> valueLifeLong;
    public static volatile SingularAttribute<Clearing, Integer> ticketCount;
    /**
     * paymentType is typed with the PaymentType model class, so a predicate on it compares against
     * values of that type.
     */
    public static volatile SingularAttribute<Clearing, PaymentType> paymentType;
}
