/*
 * Maps one row of control.accu_level: a timestamped reading of average and minimum voltage plus
 * three power values, always tied to one Pdm. The class has no logic beyond getters and setters.
 * The persistence provider reads and writes the fields and fills in the key on insert.
 */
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

@Entity
@Table(name = "accu_level", schema = "control")
public class AccuLevel {

	/**
	 * Null on a new object until the database assigns the identity value when the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name="al_id")
	private Long id;	
	
	/**
	 * Declared NOT NULL, as are voltageAvg and pdm, so these three must be set before the entity
	 * is persisted; the other readings may stay null.
	 */
	@Column(name="al_date_time", nullable=false)
	private OffsetDateTime pdmTime;
	
	@Column(name="al_voltage_avg", nullable=false)
	private Float voltageAvg;
	@Column(name="al_voltage_min", nullable=true)
	private Float voltageMin;
	
	@Column(name="al_mcs_sol", nullable=true)
	private Float powMcsSol;
	@Column(name="al_sven_in", nullable=true)
	private Float powSvenIn;
	@Column(name="al_sven_bat", nullable=true)
	private Float powSvenBat;
	
	/**
	 * Owning side of the link, so the foreign key al_pdm_id is written from this field.
	 */
	@ManyToOne
	@JoinColumn(name="al_pdm_id", nullable=false)
	private Pdm pdm;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public OffsetDateTime getPdmTime() {
		return pdmTime;
	}

	public void setPdmTime(OffsetDateTime pdmTime) {
		this.pdmTime = pdmTime;
	}

	public Float getVoltageAvg() {
		return voltageAvg;
	}

	public void setVoltageAvg(Float voltageAvg) {
		this.voltageAvg = voltageAvg;
	}

	public Float getVoltageMin() {
		return voltageMin;
	}

	public void setVoltageMin(Float voltageMin) {
		this.voltageMin = voltageMin;
	}

	public Float getPowMcsSol() {
		return powMcsSol;
	}

	public void setPowMcsSol(Float chargeSol) {
		this.powMcsSol = chargeSol;
	}

	public Float getPowSvenIn() {
		return powSvenIn;
	}

	public void setPowSvenIn(Float chargeIn) {
		this.powSvenIn = chargeIn;
	}

	public Float getPowSvenBat() {
		return powSvenBat;
	}

	public void setPowSvenBat(Float chargeIo) {
		this.powSvenBat = chargeIo;
	}

	public Pdm getPdm() {
		return pdm;
	}

	public void setPdm(Pdm pdm) {
		this.pdm = pdm;
	}	
}
