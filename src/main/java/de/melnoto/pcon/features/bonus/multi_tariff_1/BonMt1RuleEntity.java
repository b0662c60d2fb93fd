/*
 * Maps one row of control.bonus_lpn_mt1_rule, linking a plate string to a TariffInfo in a zone.
 * Unlike the MT2 rule, this mapping declares no unique constraint, so the same plate may have
 * several rows in one zone.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_1;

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
 * LPN multi-tariff 1 rule: the tariff a plate gets in a zone.
 */
@Entity
@Table(name = "bonus_lpn_mt1_rule", schema = "control")
class BonMt1RuleEntity {

	/**
	 * Identity-generated on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	/**
	 * Stored and matched as the exact string given; no normalisation happens here.
	 */
	@Column(name = "lpn")
	private String lpn;

	/**
	 * The tariff is a reference by tariff_info_id, not a name string as in the MT2 rule.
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

	public String getLpn() {
		return lpn;
	}

	public void setLpn(String lpn) {
		this.lpn = lpn;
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
