/*
 * Maps one row of control.bonus_cumulative_time, tying a zone to an on/off switch and a renew
 * schedule string; the class only holds values and has no behaviour of its own.
 */
package de.melnoto.pcon.features.bonus.cumulative_time;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Cumulative-time bonus configuration of a zone (Quartz cron renewCron).
 */
@Entity
@Table(name = "bonus_cumulative_time", schema = "control")
class BonCumulativeTimeEntity {

	/**
	 * Filled by the database identity column, so it stays null until the row is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	/**
	 * Many-to-one, so several rows may point at the same zone; nothing in this mapping limits a
	 * zone to one row.
	 */
	@ManyToOne
	@JoinColumn(name = "zone_id")
	private Zone zone;

	/**
	 * A Boolean wrapper, so null is a third state beside true and false.
	 */
	@Column(name = "enabled")
	private Boolean enabled;

	/**
	 * Stored as plain text; nothing here parses or checks the schedule.
	 */
	@Column(name = "renew_cron")
	private String renewCron;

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

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getRenewCron() {
		return renewCron;
	}

	public void setRenewCron(String renewCron) {
		this.renewCron = renewCron;
	}

}
