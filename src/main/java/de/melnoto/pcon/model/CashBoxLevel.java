/*
 * Maps one row of control.cash_box_level: an amount, a three-letter currency, a payment type, the
 * last clearing time and the owning PDM. The payment type is bound as a native PostgreSQL enum, so
 * the Java constant names and the database enum labels must match.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import org.hibernate.annotations.JdbcType;
import org.hibernate.dialect.type.PostgreSQLEnumJdbcType;

/**
 * The money in one cash box of a PDM since its last clearing, one row per payment type and
 * currency.
 */
@Entity
@Table(name = "cash_box_level", schema = "control")
public class CashBoxLevel {

	/**
	 * Identity-generated on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Integer id;

	/**
	 * A BigDecimal, so amounts keep their exact decimal scale.
	 */
	@Column(name = "level")
	private BigDecimal level;

	/**
	 * At most three characters.
	 */
	@Column(name = "currency", length = 3)
	private String currency;

	/**
	 * PostgreSQLEnumJdbcType sends the constant name as the database enum type rather than as
	 * varchar.
	 */
	@Column(name = "payment_type")
	@Enumerated(EnumType.STRING)
	@JdbcType(PostgreSQLEnumJdbcType.class)
	private PaymentType paymentType;

	/**
	 * Stored with its offset.
	 */
	@Column(name = "last_clearing")
	private OffsetDateTime lastClearing;

	/**
	 * Lazy, so the PDM is loaded only when it is first accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pdm_id")
	private Pdm pdm;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public BigDecimal getLevel() {
		return level;
	}

	public void setLevel(BigDecimal level) {
		this.level = level;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public OffsetDateTime getLastClearing() {
		return lastClearing;
	}

	public void setLastClearing(OffsetDateTime lastClearing) {
		this.lastClearing = lastClearing;
	}

	public Pdm getPdm() {
		return pdm;
	}

	public void setPdm(Pdm pdm) {
		this.pdm = pdm;
	}
}
