/*
 * Maps one row of control.bonus_psn_mt1_rule, linking an integer parking space number to a
 * TariffInfo in a zone. No unique constraint is declared, so one space number may have several
 * rows in a zone.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_3;

import de.melnoto.pcon.model.TariffInfo;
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
 * PSN multi-tariff rule: the tariff a parking space number gets in a zone.
 */
@Entity
@Table(name = "bonus_psn_mt1_rule", schema = "control")
class BonMt3RuleEntity {

	/**
	 * Identity-generated on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	/**
	 * A numeric space number, unlike the plate strings of the LPN rules.
	 */
	@Column(name = "psn")
	private Integer psn;

	/**
	 * A reference by tariff_info_id, not a tariff name.
	 */
	@ManyToOne
	@JoinColumn(name = "tariff_info_id")
	private TariffInfo tariffInfo;

	/**
	 * The zone the rule applies in.
	 */
	@ManyToOne
	@JoinColumn(name = "zone_id")
	private Zone zone;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getPsn() {
		return psn;
	}

	public void setPsn(Integer psn) {
		this.psn = psn;
	}

	public TariffInfo getTariffInfo() {
		return tariffInfo;
	}

	public void setTariffInfo(TariffInfo tariffInfo) {
		this.tariffInfo = tariffInfo;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

}
