/*
 * Maps one row of control.pdm_hw_status, a JSON document per PDM kept as a raw String. The unique
 * pdm_id join column allows at most one row per PDM. fromPdm builds an unsaved row whose document
 * is an empty JSON object.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The last hardware runtime report of a PDM, as one JSON object.
 */
@Entity
@Table(name = "pdm_hw_status", schema = "control")
public class PdmHwStatus {

	/**
	 * Identity-generated; null until persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Integer id;

	/**
	 * unique = true on the join column backs the one-row-per-PDM rule; the PDM itself is loaded
	 * lazily.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pdm_id", nullable = false, unique = true)
	private Pdm pdm;

	/**
	 * JdbcTypeCode JSON binds the text as a JSON column while Java keeps it as an unparsed String.
	 */
	@JdbcTypeCode(SqlTypes.JSON)
	@Column(name = "status")
	private String status;

	/**
	 * A new, empty status for the PDM.
	 */
	public static PdmHwStatus fromPdm(Pdm pdm) {
		PdmHwStatus s = new PdmHwStatus();
		s.setPdm(pdm);
		// Starts as an empty JSON object rather than null, so the column holds valid JSON from the
		// start.
		s.setStatus("{}");
		return s;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Pdm getPdm() {
		return pdm;
	}

	public void setPdm(Pdm pdm) {
		this.pdm = pdm;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
