package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Embedded composite key. JPA requires such a key to be Serializable and to define equals and
 * hashCode consistently.
 */
@Embeddable
public class PaymentTransactionId implements Serializable {

	/**
	 * Keep this fixed so serialized ids stay readable after changes to the class.
	 */
	private static final long serialVersionUID = -5756916040203613827L;

	@Column(name = "pay_ts", nullable = false)
	private OffsetDateTime pdmTime;

	/**
	 * Part of the key, joined through pdm_id and loaded lazily.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pdm_id")
	private Pdm pdm;
	
	@Column(name = "tracer", nullable = false)
	private Integer trc;
	
	/**
	 * Constructs a new object.
	 */
	public PaymentTransactionId() {}
	
	/**
	 * Creates a new identifier object.
	 * 
	 * @param pdm          PDM where the transaction was received from.
	 * @param pdmTime      timestamp of the PDM when the transaction was generated.
	 * @param tracerNumber number of the transaction as assigned by the PDM.
	 */
	public PaymentTransactionId(Pdm pdm, OffsetDateTime pdmTime, Integer tracerNumber) {
		this.pdm = pdm;
		this.pdmTime = pdmTime;
		this.trc = tracerNumber;
	}

	/**
	 * Returns the PDM where the transaction was received from.
	 * @return the PDM where the transaction was received from.
	 */
	public Pdm getPdm() {
		return pdm;
	}
	
	/**
	 * Modifies the PDM.
	 * @param pdm the new PDM.
	 */
	public void setPdm(Pdm pdm) { this.pdm = pdm; }

	/**
	 * Returns the timestamp of the PDM when the transaction was generated.
	 * @return the timestamp of the PDM.
	 */
	public OffsetDateTime getPdmTime() {
		return pdmTime;
	}
	
	/**
	 * Modifies the PDM time.
	 * @param pdmTime the new timestamp for the transaction.
	 */
	public void setPdmTime(OffsetDateTime pdmTime) {
		this.pdmTime = pdmTime;
	}

	/**
	 * Returns the tracer number of the entry as assigned by the PDM.
	 * @return the tracer number of the entry.
	 */
	public Integer getTrc() {
		return trc;
	}
	
	/**
	 * Modifies the tracer.
	 * @param tracerNumber the new tracer number.
	 */
	public void setTrc(Integer tracerNumber) { this.trc = tracerNumber; }

	@Override
	public int hashCode() {
		// Hashes the instant so that it agrees with equals across offsets
		return Objects.hash(extractInstant(pdmTime), pdm, trc);
	}

	/**
	 * Times that name the same instant match, so 10:00+01:00 equals 09:00Z. Two null times match
	 * as well.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}
		PaymentTransactionId other = (PaymentTransactionId) obj;
		return Objects.equals(pdm, other.pdm) && Objects.equals(trc, other.trc) &&
				   Objects.equals(extractInstant(pdmTime), 
						          extractInstant(other.pdmTime));
	}
	
	@Override
	public String toString() {
		return "PaymentTransactionId [pdmTime=" + pdmTime + ", pdm=" + pdm + ", trc=" + trc + "]";
	}
	
	/**
	 * A null time gives null instead of throwing; equals and hashCode both depend on this.
	 */
	private static Instant extractInstant(OffsetDateTime t) {
		if (t != null) {
			return t.toInstant();
		} else {
			return null;
		}
	}
}
