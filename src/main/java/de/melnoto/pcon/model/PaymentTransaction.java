package de.melnoto.pcon.model;

import de.melnoto.pcon.db.converter.PaymentCardTypeConverter;
import de.melnoto.pcon.features.bonus.AppliedBonus;


import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.hibernate.annotations.JdbcType;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.hibernate.dialect.type.PostgreSQLEnumJdbcType;

/**
 * Represents entries of customer payments in a PDM.
 *
 */
@Entity
@Table(name = "payment", schema = "control")
public class PaymentTransaction {
	
	/**
	 * Composite key with no generator. The caller must build the PaymentTransactionId from the
	 * PDM, the PDM time and the tracer before persisting.
	 */
	@EmbeddedId
	private PaymentTransactionId id;
	
	/**
	 * Time the server received the entry. This is separate from the PDM time held in the id.
	 */
	@Column(name = "server_ts", nullable = false)
	private OffsetDateTime serverTime;
	
	/**
	 * Stored by constant name in the PostgreSQL enum control.payment_reason, not by the numeric
	 * code used by PDMs.
	 */
	@Column(name = "pay_reason", columnDefinition = "\"control\".\"payment_reason\"\n")
	@Enumerated(EnumType.STRING)
	@JdbcType(PostgreSQLEnumJdbcType.class)
	private PaymentReason paymentReason;
	
	/**
	 * Likewise stored by constant name, in the enum type control.payment_type.
	 */
	@Column(name = "pay_type", columnDefinition = "\"control\".\"payment_type\"\n")
	@Enumerated(EnumType.STRING)
	@JdbcType(PostgreSQLEnumJdbcType.class)
	private PaymentType paymentType;
	
	/**
	 * Mapped through PaymentCardTypeConverter rather than enum annotations, so the stored form is
	 * whatever that converter produces.
	 */
	@Column(name = "card_type")
	@Convert(converter = PaymentCardTypeConverter.class)
	private PaymentCardType cardType;
	
	@Column(name = "amount", nullable = false)
	private BigDecimal amount;
	
	@Column(name = "expiration_ts")
	private OffsetDateTime parkEndTime;
	
	/**
	 * Primitive int, so a transaction without a ticket number reads as 0 in Java.
	 */
	@Column(name = "ticket_nr")
	private int ticketNumber;
	
	/**
	 * A length of 3 fits three-letter currency codes such as EUR.
	 */
	@Column(name = "currency", nullable = false, length = 3)
	private String currency;
	
	@Column(name = "lpn", length = 25)
	private String lpn;
	
	@Column(name = "card_code")
	private Integer specialCode;
	
	@Column(name = "card_nr", length = 19)
	private String paymentCode;
	
	@Column(name = "psn")
	private Integer psn;
	
	@Column(name = "auth_code")
	private String authCode;
	
	/**
	 * Held as a String but stored as jsonb, so a non-null value must be valid JSON text or
	 * PostgreSQL rejects the write.
	 */
	@JdbcTypeCode(SqlTypes.JSON)
	@Column(name = "custom_data", columnDefinition = "jsonb")
	private String data;
	
	/**
	 * Inverse side of the link; the payment field in AppliedBonus owns it. Changing only this list
	 * writes nothing.
	 */
	@OneToMany(mappedBy = "payment")
	private List<AppliedBonus> bonus;
	
	/**
	 * Loaded lazily, so reading it outside an open session raises LazyInitializationException. It
	 * may be null when a payment has no tariff information.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "tariff_info_id")
	private TariffInfo tariffInfo;
	
	/**
	 * Owning side of the extension link, kept in the join table control.payment_ext. Each side
	 * lists three columns, one per part of the composite id, in the same order: PDM, timestamp,
	 * tracer.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinTable(name = "payment_ext", schema = "control",
	   joinColumns = {@JoinColumn(name = "ext_pdm_id"), @JoinColumn(name = "ext_pay_ts"), @JoinColumn(name = "ext_trc")}, 
	   inverseJoinColumns = {@JoinColumn(name = "base_pdm_id"), @JoinColumn(name = "base_pay_ts"), @JoinColumn(name = "base_trc")}
	)
	private PaymentTransaction basePermit;
	
	/**
	 * Inverse of basePermit. Only setting basePermit on the extending transaction is persisted;
	 * adding to this list alone is not.
	 */
	@OneToMany(mappedBy = "basePermit", fetch = FetchType.LAZY)
	private List<PaymentTransaction> extPermits;
	
	/**
	 * Loaded lazily and may be null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "rtp_session")
	private RtpSession rtpSession;
	
	/**
	 * Returns the entries identifier, composed of the PDM, the PDM timestamp
	 * and the tracer number.
	 * @return the object's identifier.
	 */
	public PaymentTransactionId getId() { return id; }

	/**
	 * Modifies the entries identifier.
	 * @param id the new identifier.
	 */
	public void setId(PaymentTransactionId id) {
		this.id = id;
	}

	/**
	 * Returns the timestamp of receiving the entry at the server.
	 * @return the timestamp of entry reception.
	 */
	public OffsetDateTime getServerTime() {
		return serverTime;
	}

	/**
	 * Modifies the timestamp of reception of the entry at the server.
	 * @param serverTime the new reception timestamp.
	 */
	public void setServerTime(OffsetDateTime serverTime) {
		this.serverTime = serverTime;
	}

	/**
	 * Returns the reason for the representing payment to exist.
	 * @return the reason for the payment transaction.
	 */
	public PaymentReason getPaymentReason() {
		return paymentReason;
	}

	/**
	 * Modifies the reason for the payment.
	 * @param paymentReason the new reason.
	 */
	public void setPaymentReason(PaymentReason paymentReason) {
		this.paymentReason = paymentReason;
	}

	/**
	 * Returns the type of payment.
	 * @return the type of payment.
	 */
	public PaymentType getPaymentType() {
		return paymentType;
	}

	/**
	 * Modifies the type of payment.
	 * @param paymentType the new payment type.
	 */
	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	/**
	 * Returns the type of card used to make the payment.
	 * @return the card type used to make the payment.
	 */
	public PaymentCardType getCardType() {
		return cardType;
	}

	/**
	 * Modifies the card type.
	 * @param cardType the new card type.
	 */
	public void setCardType(PaymentCardType cardType) {
		this.cardType = cardType;
	}

	/**
	 * Returns the price paid during the transaction.
	 * @return the amount of money paid.
	 */
	public BigDecimal getAmount() {
		return amount;
	}

	/**
	 * Modifies the amount of money paid during the transaction.
	 * @param amount the new payment amount.
	 */
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	/**
	 * Returns the end timestamp of parking when the transaction was made. 
	 * @return the end of the parking time corresponding to this transaction.
	 */
	public OffsetDateTime getParkEndTime() {
		return parkEndTime;
	}

	/**
	 * Modifies the end of parking timestamp.
	 * @param endOfParkingTime the new ending timestamp.
	 */
	public void setParkEndTime(OffsetDateTime endOfParkingTime) {
		this.parkEndTime = endOfParkingTime;
	}

	/**
	 * Returns the number of the ticket that corresponds with the transaction.
	 * @return the corresponding ticket number.
	 */
	public int getTicketNumber() {
		return ticketNumber;
	}

	/**
	 * Modifies the ticket number.
	 * @param ticketNumber the new ticket number.
	 */
	public void setTicketNumber(int ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	/**
	 * Returns the currency in which the amount is denoted.
	 * @return the currency of the payment.
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * Modifies the currency.
	 * @param currency the new currency
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Returns the lpn corresponding to the payment.
	 * @return the corresponding lpn.
	 */
	public String getLpn() {
		return lpn;
	}

	/**
	 * Modifies the lpn.
	 * @param lpn the new lpn.
	 */
	public void setLpn(String lpn) {
		this.lpn = lpn;
	}

	/**
	 * Returns the special code of the payment.
	 * @return the special code of the payment.
	 */
	public Integer getSpecialCode() {
		return specialCode;
	}

	/**
	 * Modifies the special code.
	 * @param specialCode the new special code.
	 */
	public void setSpecialCode(Integer specialCode) {
		this.specialCode = specialCode;
	}

	/**
	 * Returns the payment code. Precise definition left to be done by applications.
	 * @return the payment code as reported by the PDM.
	 */
	public String getPaymentCode() {
		return paymentCode;
	}

	/**
	 * Modifies the payment code.
	 * @param paymentCode the new payment code.
	 */
	public void setPaymentCode(String paymentCode) {
		this.paymentCode = paymentCode;
	}

	/**
	 * Returns the PSN of the device at the time of transaction.
	 * @return the used PSN number.
	 */
	public Integer getPsn() {
		return psn;
	}

	/**
	 * Modifies the PSN number.
	 * @param psn the new PSN number.
	 */
	public void setPsn(Integer psn) {
		this.psn = psn;
	}

	/**
	 * Returns the authentication code of the payment. Precise definition left to
	 * be done by the application.
	 * @return the authentication code of the transaction.
	 */
	public String getAuthode() {
		return authCode;
	}

	/**
	 * Modifies the authentication code.
	 * @param authCode the new authentication code.
	 */
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	/**
	 * Returns a JSON object which may or may not be filled.
	 * @return a JSON object
	 */
	public String getData() {
		return data;
	}

	/**
	 * Sets the JSON object
	 * @param data the current object
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Returns the bonus that was applied for the transaction.
	 * @return the bonus applied for this transaction.
	 */
	public List<AppliedBonus> getBonus() {
		return bonus;
	}

	/**
	 * Sets the bonus for the transaction.
	 * @param bonus bonus applied for the transaction.
	 */
	public void setBonus(List<AppliedBonus> bonus) {
		this.bonus = bonus;
	}

	/**
	 * Returns information about the tariff of the transaction. There might be
	 * none.
	 * @return the used tariff information (if any).
	 */
	public TariffInfo getTariffInfo() {
		return tariffInfo;
	}

	/**
	 * Modifies the stored tariff information.
	 * @param tariffInfo the new tariff information.
	 */
	public void setTariffInfo(TariffInfo tariffInfo) {
		this.tariffInfo = tariffInfo;
	}

	/**
	 * Returns the base permit. Entries can be linked back to each other in the database to 
	 * indicate that an entry provides a parking permit that is an extension to some older base permit.
	 * If no such link is determined, the value is null.
	 * @return the base permit.
	 */
	public PaymentTransaction getBasePermit() {
		return basePermit;
	}

	/**
	 * Modifies the base permit.
	 * @param basePermit the new base permit.
	 */
	public void setBasePermit(PaymentTransaction basePermit) {
		this.basePermit = basePermit;
	}

	/**
	 * Returns the extended permits. For these transactions the extended transaction is 
	 * given as base permit. For a discussion see the getBasePermit method.
	 * @return the extended permits.
	 */
	public List<PaymentTransaction> getExtPermits() {
		return extPermits;
	}

	/**
	 * Modifies the extended permits of the elements.
	 * For a discussion see the getBasePermit method.
	 * @param extPermits the new extended permits.
	 */
	public void setExtPermits(List<PaymentTransaction> extPermits) {
		this.extPermits = extPermits;
	}

	/**
	 * Returns the RTP session.
	 * @return the RTP session that corresponds to the transaction.
	 */
	public RtpSession getRtpSession() {
		return rtpSession;
	}

	/**
	 * Modifies the assigned RTP session.
	 * @param rtpSession the new rtp session.
	 */
	public void setRtpSession(RtpSession rtpSession) {
		this.rtpSession = rtpSession;
	}

	/**
	 * The hash follows the id alone. Set the id before adding the entity to a hash-based
	 * collection, and don't change it while the entity is in one.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	/**
	 * Equality is by id alone, so other fields may differ. An instance of a different runtime
	 * class never compares equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}
		PaymentTransaction other = (PaymentTransaction) obj;
		return Objects.equals(id, other.id);
	}

	/**
	 * Amount and currency are merged into one value, for example "2.50 EUR".
	 */
	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
		tsb.append("id", getId());
		tsb.append("reason", getPaymentReason());
		tsb.append("type", getPaymentType());
		tsb.append("card", getCardType());
		tsb.append("amount", getAmount() + " " + getCurrency());
		tsb.append("pdm", id != null ? id.getPdm() : null);
		return tsb.toString();
	}

}
