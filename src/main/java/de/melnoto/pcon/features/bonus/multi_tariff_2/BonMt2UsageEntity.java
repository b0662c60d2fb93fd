/*
 * Logs one use of the MT2 bonus as its own row: the plate string, the time of use and the PDM it
 * happened at. There is no foreign key to the MT2 rule or to a zone, so the plate string is the
 * only tie back to a rule.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

/**
 * One use of the LPN multi-tariff 2 bonus by a plate at a PDM.
 */
@Entity
@Table(name = "bonus_lpn_mt2_usage", schema = "control")
class BonMt2UsageEntity {

	/**
	 * Identity-generated per use.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	/**
	 * A copy of the plate text, not a reference to the rule row.
	 */
	@Column(name = "lpn")
	private String lpn;

	/**
	 * Stored with its offset.
	 */
	@Column(name = "used")
	private OffsetDateTime used;

	/**
	 * The PDM where the bonus was used.
	 */
	@ManyToOne
	@JoinColumn(name = "pdm_id")
	private Pdm pdm;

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

	public OffsetDateTime getUsed() {
		return used;
	}

	public void setUsed(OffsetDateTime used) {
		this.used = used;
	}

	public Pdm getPdm() {
		return pdm;
	}

	public void setPdm(Pdm pdm) {
		this.pdm = pdm;
	}

}
