/*
 * A JPA entity for one row of control.bonus_lpn_basic1_rule. Each rule belongs to one
 * BonBasic1ConfigEntity through the bonus_id column. Through BonusValue it exposes a duration and
 * a price, and it also stores a renew cron string.
 */
package de.melnoto.pcon.features.bonus.basic_1;

import de.melnoto.pcon.db.converter.MinuteDurationConverter;
import de.melnoto.pcon.features.bonus.BonusValue;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Duration;

@Entity
@Table(name = "bonus_lpn_basic1_rule", schema = "control")
class BonBasic1RuleEntity implements BonusValue {

	/**
	 * The database assigns the id through an identity column, so it stays null until the row is
	 * persisted.
	 */
	@Id
	@Column(name = "id")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	
	/**
	 * MinuteDurationConverter maps between Duration and the stored b_duration value.
	 */
	@Column(name = "b_duration")
	@Convert(converter = MinuteDurationConverter.class)
	private Duration duration;

	@Column(name = "b_amount")
	private BigDecimal price;

	/**
	 * Kept as the raw cron text from renew_cron; nothing in this class parses or checks it.
	 */
	@Column(name = "renew_cron")
	private String renewAt;

	/**
	 * Many rules can point to one config; the owning link is the bonus_id foreign key.
	 */
	@ManyToOne
	@JoinColumn(name = "bonus_id")
	private BonBasic1ConfigEntity bonus;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public Duration getDuration() {
		return duration;
	}
	public void setDuration(Duration timeBonus) {
		this.duration = timeBonus;
	}

	@Override
	public BigDecimal getPrice() {
		return price;
	}
	public void setPrice(BigDecimal amountBonus) {
		this.price = amountBonus;
	}

	public String getRenewAt() {
		return renewAt;
	}
	public void setRenewAt(String renewAt) {
		this.renewAt = renewAt;
	}

	public BonBasic1ConfigEntity getBonus() {
		return bonus;
	}
	public void setBonus(BonBasic1ConfigEntity bonus) {
		this.bonus = bonus;
	}

	@Override
	public String toString() {
		// Only id, duration and price are printed; renewAt and bonus are left out.
		return "LpnCumulativeBonusRule [id=" + id + ", duration=" + duration + ", price=" + price + "]";
	}
	
}
