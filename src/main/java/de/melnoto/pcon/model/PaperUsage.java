package de.melnoto.pcon.model;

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
 * Represents a certain usage information of paper within a PDM. 
 *
 */
@Entity
@Table(name = "paper_usage", schema = "control")
public class PaperUsage {
	
	/**
	 * The database assigns this on insert, so it is null until the entry is persisted.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;
	
	/**
	 * No fetch type is given, so this loads eagerly by JPA default.
	 */
	@ManyToOne
	@JoinColumn(name = "pdm_id")
	private Pdm pdm;
	
	/**
	 * The field is pdmTime but the column is "period". JPQL and criteria queries use the field
	 * name; native SQL uses the column name.
	 */
	@Column(name = "period", nullable = false)
	private OffsetDateTime pdmTime;

	/**
	 * As documented on getUsed, each row holds the length used since the previous report, not a
	 * running total. Reports of 1.5, 2.0 and 0.5 therefore add up to 4.0 used over that span.
	 */
	@Column(name = "used", nullable = false)
	private Float used;
	
	/**
	 * Returns the unique identifier of the entry.
	 * @return the unique identifier.
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Modifies the entry id.
	 * @param id the new entry id.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Returns the corresponding PDM to the paper usage information.
	 * @return the corresponding PDM.
	 */
	public Pdm getPdm() {
		return pdm;
	}

	/**
	 * Modifies the presently corresponding PDM.
	 * @param pdm the new corresponding PDM.
	 */
	public void setPdm(Pdm pdm) {
		this.pdm = pdm;
	}

	/**
	 * Returns the PDM timestamp when the information got received.
	 * @return the timestamp when the information got received.
	 */
	public OffsetDateTime getPdmTime() {
		return pdmTime;
	}

	/**
	 * Modifies the timestamp when the usage was received
	 * @param pdmTime the new timestamp of usage reception.
	 */
	public void setPdmTime(OffsetDateTime pdmTime) {
		this.pdmTime = pdmTime;
	}

	/**
	 * Returns the estimated paper lengths that got used since the last reception.
	 * @return the estimated paper lengths since the last reception.
	 */
	public Float getUsed() {
		return used;
	}

	/**
	 * Modifies the estimated paper lengths between this and the reception of the most recent 
	 * usage information.
	 * @param used the new estimated paper lengths between two received usage information.
	 */
	public void setUsed(Float used) {
		this.used = used;
	}

}
