/*
 * JPA entity for control.bonus_lpn_basic1_exception: one license plate's own duration under a
 * BonBasic1ConfigEntity, exposed through BonusValue.getDuration.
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

import java.time.Duration;

/**
 * Plate-specific free time of a basic bonus 1, uploaded from Excel.
 */
@Entity
@Table(name = "bonus_lpn_basic1_exception", schema = "control")
class BonBasic1ExceptionEntity implements BonusValue {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	/**
	 * Owning side of the link: bonus_id is written from this field, so an exception is attached to
	 * its bonus by setting it here, not by adding it to the bonus's exceptions list.
	 */
	@ManyToOne
	@JoinColumn(name = "bonus_id")
	private BonBasic1ConfigEntity bonus;

	/**
	 * The plate text is stored exactly as set; no normalisation happens here, so lookups depend on
	 * how callers format it.
	 */
	@Column(name = "lpn")
	private String lpn;

	/**
	 * Same whole-minute storage as the bonus duration, so 150 seconds is saved as 2 minutes.
	 */
	@Column(name = "duration")
	@Convert(converter = MinuteDurationConverter.class)
	private Duration duration;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public BonBasic1ConfigEntity getBonus() {
		return bonus;
	}

	public void setBonus(BonBasic1ConfigEntity bonus) {
		this.bonus = bonus;
	}

	public String getLpn() {
		return lpn;
	}

	public void setLpn(String lpn) {
		this.lpn = lpn;
	}

	@Override
	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

}
