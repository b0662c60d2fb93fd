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
 * Represents a paper role used in a PDM.
 *
 */
@Entity
@Table(name = "paper_role", schema = "control")
public class PaperRole {
	
	/**
	 * The database assigns this on insert, so it is null until the role is persisted.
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
		
	@Column(name = "time_in", nullable = false)
	private OffsetDateTime inTime;
	
	/**
	 * Unlike the in time, this column allows null.
	 */
	@Column(name = "time_out")
	private OffsetDateTime outTime;
	
	/**
	 * Primitive float, so a role whose length was never set is stored as 0 rather than null.
	 */
	@Column(name = "length", nullable = false)
	private float roleLength;
	
	/**
	 * Also primitive, so a newly created role reports 0 used until this is set.
	 */
	@Column(name = "used")
	private float usedLength;
	
	/**
	 * Primitive int: the count starts at 0 and never holds null on the Java side.
	 */
	@Column(name = "tickets")
	private int tickets;

	/**
	 * Returns the entries unique identifier.
	 * @return the unique identifier.
	 */
	@Column
	public Integer getId() {
		return id;
	}

	/**
	 * Modifies the unique identifier.
	 * @param id the new identifier.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Returns the PDM that corresponds to the role.
	 * @return the corresponding PDM.
	 */
	public Pdm getPdm() {
		return pdm;
	}

	/**
	 * Modifies the corresponding PDM.
	 * @param pdm the new PDM.
	 */
	public void setPdm(Pdm pdm) {
		this.pdm = pdm;
	}
	
	/**
	 * Returns the timestamp when the role was applied.
	 * @return the in timestamp.
	 */
	public OffsetDateTime getInTime() {
		return inTime;
	}

	/**
	 * Modifies the application timestamp.
	 * @param inTime the new application timestamp.
	 */
	public void setInTime(OffsetDateTime inTime) {
		this.inTime = inTime;
	}

	/**
	 * Returns the timestamp when the role was removed.
	 * @return the out timestamp.
	 */
	public OffsetDateTime getOutTime() {
		return outTime;
	}

	/**
	 * Modifies the removal timestamp.
	 * @param outTime the new removal timestamp.
	 */
	public void setOutTime(OffsetDateTime outTime) {
		this.outTime = outTime;
	}

	/**
	 * Returns the length of the paper role initially. 
	 * @return the role length.
	 */
	public float getRoleLength() {
		return roleLength;
	}

	/**
	 * Modifies the role length.
	 * @param roleLength the new length value.
	 */
	public void setRoleLength(float roleLength) {
		this.roleLength = roleLength;
	}

	/**
	 * Returns the length of paper that was actually consumed while the role
	 * was active.
	 * @return the used length.
	 */
	public float getUsedLength() {
		return usedLength;
	}

	/**
	 * Modifies the value for the used length.
	 * @param usedLength the new used length.
	 */
	public void setUsedLength(float usedLength) {
		this.usedLength = usedLength;
	}

	/**
	 * Returns the number of prints made while the role was active.
	 * @return the number of prints.
	 */
	public int getTickets() {
		return tickets;
	}

	/**
	 * Modifies the value for the number of tickets.
	 * @param tickets the new number of printed tickets.
	 */
	public void setTickets(int tickets) {
		this.tickets = tickets;
	}

}
