/*
 * JPA entity for control.bonus_lpn_basic1_config holding one zone's basic-1 bonus. It stores a
 * free duration, a price, an emit count, a renew pattern and an enabled flag. It serves as a
 * BonusValue through getDuration and getPrice. Per-plate overrides are BonBasic1ExceptionEntity
 * rows that point back to it through their bonus field.
 */
package de.melnoto.pcon.features.bonus.basic_1;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

/**
 * LPN basic bonus 1 of a zone: free time and price given per plate, emitCount times between two resets (Quartz cron renewAt).
 */
@Entity
@Table(name = "bonus_lpn_basic1_config", schema = "control")
class BonBasic1ConfigEntity implements BonusValue {

	/**
	 * IDENTITY generation: the database assigns the id on insert, so it is null before the entity
	 * is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	@ManyToOne
	@JoinColumn(name = "zone_id")
	private Zone zone;

	/**
	 * MinuteDurationConverter keeps whole minutes only, so 90 seconds is saved as 1 and read back
	 * as 1 minute; a duration beyond the int range throws ArithmeticException on save.
	 */
	@Column(name = "duration")
	@Convert(converter = MinuteDurationConverter.class)
	private Duration duration;

	@Column(name = "price")
	private BigDecimal price;

	@Column(name = "emit_count")
	private Integer emitCount;

	/**
	 * Stored as plain text; nothing in this mapping checks that it is a valid pattern.
	 */
	@Column(name = "renew_at")
	private String renewAt;

	@Column(name = "enabled")
	private Boolean enabled;

	/**
	 * Inverse side owned by the exceptions' bonus field, so adding to this list alone does not
	 * persist the link; under the JPA default the list is loaded lazily.
	 */
	@OneToMany(mappedBy = "bonus")
	private List<BonBasic1ExceptionEntity> exceptions;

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

	public Integer getEmitCount() {
		return emitCount;
	}

	public void setEmitCount(Integer emitCount) {
		this.emitCount = emitCount;
	}

	public String getRenewAt() {
		return renewAt;
	}

	public void setRenewAt(String renewAt) {
		this.renewAt = renewAt;
	}

	/**
	 * Unboxes the stored Boolean, so enabled must be non-null when this is called.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public List<BonBasic1ExceptionEntity> getExceptions() {
		return exceptions;
	}

	public void setExceptions(List<BonBasic1ExceptionEntity> exceptions) {
		this.exceptions = exceptions;
	}

}
