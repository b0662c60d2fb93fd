/*
 * JPA static metamodel for PaymentTransaction, giving criteria queries typed handles to its
 * attributes instead of string paths. The persistence provider fills the volatile static fields
 * when the persistence unit starts, so they are null before then and must not be read by static
 * code that runs earlier. The String constants carry the same attribute names for APIs that take
 * names, such as entity graphs or string-based paths.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.features.bonus.AppliedBonus;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

@StaticMetamodel(PaymentTransaction.class)
public abstract class PaymentTransaction_ {

	/**
	 * Each constant must equal the name of the matching field in PaymentTransaction and of the
	 * attribute below it, so renaming an entity field means updating both.
	 */
	public static final String ID = "id";
	public static final String SERVER_TIME = "serverTime";
	public static final String PAYMENT_REASON = "paymentReason";
	public static final String PAYMENT_TYPE = "paymentType";
	public static final String CARD_TYPE = "cardType";
	public static final String AMOUNT = "amount";
	public static final String PARK_END_TIME = "parkEndTime";
	public static final String TICKET_NUMBER = "ticketNumber";
	public static final String CURRENCY = "currency";
	public static final String LPN = "lpn";
	public static final String SPECIAL_CODE = "specialCode";
	public static final String PAYMENT_CODE = "paymentCode";
	public static final String PSN = "psn";
	public static final String AUTH_CODE = "authCode";
	public static final String DATA = "data";
	public static final String BONUS = "bonus";
	public static final String TARIFF_INFO = "tariffInfo";
	public static final String BASE_PERMIT = "basePermit";
	public static final String EXT_PERMITS = "extPermits";
	public static final String RTP_SESSION = "rtpSession";

	public static volatile EntityType<PaymentTransaction> class_;

	/**
	 * The id is a composite PaymentTransactionId, and other entities reach the owning pdm through
	 * the path id.pdm, as Pdm's payments mapping does.
	 */
	public static volatile SingularAttribute<PaymentTransaction, PaymentTransactionId> id;
	public static volatile SingularAttribute<PaymentTransaction, OffsetDateTime> serverTime;
	public static volatile SingularAttribute<PaymentTransaction, PaymentReason> paymentReason;
	public static volatile SingularAttribute<PaymentTransaction, PaymentType> paymentType;
	public static volatile SingularAttribute<PaymentTransaction, PaymentCardType> cardType;
	public static volatile SingularAttribute<PaymentTransaction, BigDecimal> amount;
	public static volatile SingularAttribute<PaymentTransaction, OffsetDateTime> parkEndTime;
	public static volatile SingularAttribute<PaymentTransaction, Integer> ticketNumber;
	public static volatile SingularAttribute<PaymentTransaction, String> currency;
	public static volatile SingularAttribute<PaymentTransaction, String> lpn;
	public static volatile SingularAttribute<PaymentTransaction, Integer> specialCode;
	public static volatile SingularAttribute<PaymentTransaction, String> paymentCode;
	public static volatile SingularAttribute<PaymentTransaction, Integer> psn;
	public static volatile SingularAttribute<PaymentTransaction, String> authCode;
	public static volatile SingularAttribute<PaymentTransaction, String> data;
	/**
	 * Plural attributes are ListAttribute, so criteria code joins them rather than reading them
	 * with get.
	 */
	public static volatile ListAttribute<PaymentTransaction, AppliedBonus> bonus;
	public static volatile SingularAttribute<PaymentTransaction, TariffInfo> tariffInfo;
	/**
	 * basePermit and extPermits point back at PaymentTransaction itself, linking one transaction
	 * to others of the same type.
	 */
	public static volatile SingularAttribute<PaymentTransaction, PaymentTransaction> basePermit;
	public static volatile ListAttribute<PaymentTransaction, PaymentTransaction> extPermits;
	public static volatile SingularAttribute<PaymentTransaction, RtpSession> rtpSession;
}
