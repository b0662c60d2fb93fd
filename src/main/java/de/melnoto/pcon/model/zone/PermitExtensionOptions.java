package de.melnoto.pcon.model.zone;

import de.melnoto.pcon.db.converter.MinuteDurationConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Duration;

/**
 * The settings for permit extension to be used for a given {@link Zone}.
 *
 */
@Entity
@Table(name="zone__perm_ext", schema="control")
public class PermitExtensionOptions {

	/** Same as the {@link Zone}'s ID. */
	@Id
	@Column(name="pex_id", unique=true, nullable=false)
	private Integer id;
	
	/** If false, permit extension is disabled in the given zone. */
	@Column(name="pex_enabled", nullable=false)
	private boolean enabled;

	/** 
	 * A tolerance time allows for an "inner" permit extension without the need
	 * or costs. 
	 */
	@Column(name="pex_tolerance_time", nullable=false)
	@Convert(converter = MinuteDurationConverter.class)
	private Duration toleranceTime;

	/**
	 * Applied penalty interval once tolerance time expires.
	 */
	@Column(name="pex_penalty_time", nullable=false)
	@Convert(converter = MinuteDurationConverter.class)
	private Duration penaltyTime;
	
	/** 
	 * The cost value of a single penalty time interval. 
	 */
	@Column(name="pex_penalty_value", nullable=false)
	private BigDecimal penaltyValue;

	/** Maximum permit extension cycles.  */
	@Column(name="pex_max_permits")
	private int maxPermits;
	
	/**
	 * The maximum time allowed for any number of permit extensions. At this
	 * point a single permit has to be purchased again.  
	 */
	@Column(name="pex_max_duration")
	@Convert(converter = MinuteDurationConverter.class)
	private Duration maxDuration;
	
	/** 
	 * The maximum price allowed for any number of permit extensions. At this
	 * point a single permit has to be purchased again.
	 */
	@Column(name="pex_max_price")
	private BigDecimal maxPrice;
	
	/**
	 * The {@link Zone} these settings apply to.
	 */
	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pex_id")
	private Zone zone;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Primitive over a non-null column, so a new instance starts disabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * toleranceTime, penaltyTime and maxDuration all pass through MinuteDurationConverter when
	 * stored and loaded.
	 */
	public Duration getToleranceTime() {
		return toleranceTime;
	}

	public void setToleranceTime(Duration toleranceTime) {
		this.toleranceTime = toleranceTime;
	}

	public Duration getPenaltyTime() {
		return penaltyTime;
	}

	public void setPenaltyTime(Duration penaltyTime) {
		this.penaltyTime = penaltyTime;
	}

	public BigDecimal getPenaltyValue() {
		return penaltyValue;
	}

	public void setPenaltyValue(BigDecimal penaltyValue) {
		this.penaltyValue = penaltyValue;
	}

	/**
	 * Primitive int, so a loaded row must hold a value in pex_max_permits. maxDuration and
	 * maxPrice are objects and may be null.
	 */
	public int getMaxPermits() {
		return maxPermits;
	}

	public void setMaxPermits(int maxPermits) {
		this.maxPermits = maxPermits;
	}

	public Duration getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(Duration maxDuration) {
		this.maxDuration = maxDuration;
	}

	public BigDecimal getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(BigDecimal maxPrice) {
		this.maxPrice = maxPrice;
	}

	/**
	 * Loaded lazily. Reading it after the persistence context has closed can fail.
	 */
	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

}
