/*
 * Maps one row of control.bonus_lpn_mt2_rule: a plate's validity window, tariff name and expiry
 * tolerance in a zone. The uk_bonus_lpn_mt2__lpn_zone constraint allows at most one row per plate
 * and zone. Inserting a second row for the same pair fails in the database, so a change must
 * update the existing row. BonMt2UsageEntity rows record uses by plate string only.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;

/**
 * LPN multi-tariff 2 rule (subscription) of a plate in a zone.
 */
@Entity
@Table(name = "bonus_lpn_mt2_rule", schema = "control",
		uniqueConstraints = @UniqueConstraint(name = "uk_bonus_lpn_mt2__lpn_zone", columnNames = {"lpn", "zone_id"}))
class BonMt2RuleEntity {

	// Identity-generated; null until persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	// Unique together with zone_id. The database compares the stored strings, so two spellings of
	// one plate count as different rows.
	@Column(name = "lpn")
	private String lpn;

	// Start of the subscription window, stored with its offset.
	@Column(name = "valid_from")
	private OffsetDateTime validFrom;

	// End of the window.
	@Column(name = "valid_to")
	private OffsetDateTime validTo;

	// A plain tariff name, unlike the TariffInfo reference used by the MT1 and PSN rules.
	@Column(name = "tariff_name")
	private String tariffName;

	// The field name carries the unit; the column is expiry_tolerance. It is an Integer and may be
	// null.
	@Column(name = "expiry_tolerance")
	private Integer expiryToleranceInDays;

	// Second half of the unique key.
	@ManyToOne
	@JoinColumn(name = "zone_id")
	private Zone zone;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLpn() {
		return lpn;
	}

	public void setLpn(String lpn) {
		this.lpn = lpn;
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

	public String getTariffName() {
		return tariffName;
	}

	public void setTariffName(String tariffName) {
		this.tariffName = tariffName;
	}

	public Integer getExpiryToleranceInDays() {
		return expiryToleranceInDays;
	}

	public void setExpiryToleranceInDays(Integer expiryToleranceInDays) {
		this.expiryToleranceInDays = expiryToleranceInDays;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

}
