/*
 * JPA entity for control.bonus_lpn_basic2_config with one zone's basic-2 bonus. It holds the free
 * duration and price that make up its BonusValue part. It also holds a gap, a maximum number of
 * park days, a start-of-permit flag and an enabled flag. Duration and gap both go through
 * MinuteDurationConverter, so each is stored as whole minutes and seconds are dropped.
 */
package de.melnoto.pcon.features.bonus.basic_2;

import de.melnoto.pcon.db.converter.MinuteDurationConverter;
import de.melnoto.pcon.features.bonus.BonusValue;
import de.melnoto.pcon.model.zone.Zone;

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

/**
 * LPN basic bonus 2 ("individual") of a zone: free time once per gap. startOfPermitMode and maxParkDays default to the values the UI shows for a zone without configuration.
 */
@Entity
@Table(name = "bonus_lpn_basic2_config", schema = "control")
class BonBasic2ConfigEntity implements BonusValue {

	/**
	 * The database assigns the id on insert, so it is null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	@ManyToOne
	@JoinColumn(name = "zone_id")
	private Zone zone;

	@Column(name = "duration")
	@Convert(converter = MinuteDurationConverter.class)
	private Duration duration;

	@Column(name = "price")
	private BigDecimal price;

	/**
	 * Stored like duration: a 36-hour gap is saved as 2160.
	 */
	@Column(name = "gap")
	@Convert(converter = MinuteDurationConverter.class)
	private Duration gap;

	/**
	 * Field initialisers only affect objects created with new; an entity loaded from the database
	 * gets the column's value instead, including null.
	 */
	@Column(name = "max_park_days")
	private Integer maxParkDays = 5;

	/**
	 * Same as maxParkDays: TRUE only for newly created objects, not for loaded rows.
	 */
	@Column(name = "start_of_permit_mode")
	private Boolean startOfPermitMode = Boolean.TRUE;

	@Column(name = "enabled")
	private Boolean enabled;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

	@Override
	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	@Override
	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public Duration getGap() {
		return gap;
	}

	public void setGap(Duration gap) {
		this.gap = gap;
	}

	public Integer getMaxParkDays() {
		return maxParkDays;
	}

	public void setMaxParkDays(Integer maxParkDays) {
		this.maxParkDays = maxParkDays;
	}

	/**
	 * Returns the Boolean as stored, which may be null for a loaded row.
	 */
	public Boolean isStartOfPermitMode() {
		return startOfPermitMode;
	}

	public void setStartOfPermitMode(Boolean startOfPermitMode) {
		this.startOfPermitMode = startOfPermitMode;
	}

	/**
	 * Null-safe: a missing flag counts as disabled.
	 */
	public boolean isEnabled() {
		return Boolean.TRUE.equals(enabled);
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

}
