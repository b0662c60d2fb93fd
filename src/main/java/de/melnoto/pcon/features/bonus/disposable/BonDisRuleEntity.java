/*
 * Maps one row of control.bonus_disposable: a code with an optional duration, discount and tariff
 * name, a validity window, its creator and creation time, and its zone. The consumer link is the
 * only usage marker. BonDisUiBonus turns a row into a UI record and reports the code as used
 * exactly when the consumer is non-null.
 */
package de.melnoto.pcon.features.bonus.disposable;

import de.melnoto.pcon.db.converter.MinuteDurationConverter;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.OffsetDateTime;

/**
 * Disposable bonus code of a zone; consumer is the payment that used it (null while unused).
 */
@Entity
@Table(name = "bonus_disposable", schema = "control")
class BonDisRuleEntity {

	/**
	 * Set by the database identity column on insert; null before that.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	/**
	 * No unique constraint is declared on the code in this mapping.
	 */
	@Column(name = "code")
	private String code;

	/**
	 * The column value passes through MinuteDurationConverter; BonDisUiBonus shows it again
	 * through toMinutes, which drops any part below a whole minute.
	 */
	@Column(name = "duration")
	@Convert(converter = MinuteDurationConverter.class)
	private Duration duration;

	/**
	 * The unit and scale of the discount are not fixed here; BonDisUiBonus passes it on unchanged.
	 */
	@Column(name = "discount")
	private BigDecimal discount;

	/**
	 * The field is named tariff but maps the tariff_name column; it is a plain name, not a
	 * reference to a tariff entity.
	 */
	@Column(name = "tariff_name")
	private String tariff;

	/**
	 * Stored with its offset; BonDisUiBonus converts it into the viewer's time zone for display.
	 */
	@Column(name = "valid_from")
	private OffsetDateTime validFrom;

	@Column(name = "valid_to")
	private OffsetDateTime validTo;

	/**
	 * Composite foreign key to PaymentTransaction over three columns; the local con_ columns pair
	 * with the payment's pdm_id, pay_ts and tracer.
	 */
	@ManyToOne
	@JoinColumns({
		@JoinColumn(name = "con_pdm_id", referencedColumnName = "pdm_id"),
		@JoinColumn(name = "con_pay_ts", referencedColumnName = "pay_ts"),
		@JoinColumn(name = "con_trc", referencedColumnName = "tracer")
	})
	private PaymentTransaction consumer;

	/**
	 * The user who created the code.
	 */
	@ManyToOne
	@JoinColumn(name = "creator_id")
	private User creator;

	/**
	 * No annotation here fills this value, so the code that creates the row must set it.
	 */
	@Column(name = "created")
	private OffsetDateTime created;

	@ManyToOne
	@JoinColumn(name = "zone_id")
	private Zone zone;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public String getTariff() {
		return tariff;
	}

	public void setTariff(String tariff) {
		this.tariff = tariff;
	}

	public OffsetDateTime getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(OffsetDateTime validFrom) {
		this.validFrom = validFrom;
	}

	public OffsetDateTime getValidTo() {
		return validTo;
	}

	public void setValidTo(OffsetDateTime validTo) {
		this.validTo = validTo;
	}

	public PaymentTransaction getConsumer() {
		return consumer;
	}

	/**
	 * Setting a payment here is what makes BonDisUiBonus report the code as used.
	 */
	public void setConsumer(PaymentTransaction consumer) {
		this.consumer = consumer;
	}

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}

	public OffsetDateTime getCreated() {
		return created;
	}

	public void setCreated(OffsetDateTime created) {
		this.created = created;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

}
