package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import org.hibernate.annotations.JdbcType;
import org.hibernate.dialect.type.PostgreSQLEnumJdbcType;

/**
 * Represents a database entry for a single login of the PDM modem into the
 * mobile network provider.
 */
@Entity
@Table(name = "modem_login", schema = "control")
public class ModemLogin {

	/**
	 * The database assigns this on insert (IDENTITY), so it stays null until the entity is
	 * persisted and flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "mlg_id", unique = true, nullable = false)
	private Integer id;

	/**
	 * No fetch type is given, so JPA loads this many-to-one eagerly by default.
	 */
	@ManyToOne
	@JoinColumn(name = "mlg_pdm_id")
	private Pdm pdm;

	/**
	 * Timestamp as reported by the PDM rather than the server clock. Unlike the signal strength,
	 * this column allows null.
	 */
	@Column(name = "mlg_pdm_time")
	private OffsetDateTime pdmTime;

	/**
	 * The column is declared not null, so every login needs a signal strength before it is stored,
	 * even though the field is a wrapper type.
	 */
	@Column(name = "mlg_signal", nullable = false)
	private Short signalStrength;

	/**
	 * Stored by constant name in the PostgreSQL enum type control.network_type. The NetworkType
	 * names must match that type's labels exactly.
	 */
	@Column(name = "mlg_net_type", columnDefinition = "\"control\".\"network_type\"\n")
	@Enumerated(EnumType.STRING)
	@JdbcType(PostgreSQLEnumJdbcType.class)
	private NetworkType netType;

	/**
	 * Creates a new object.
	 */
	public ModemLogin() {

	}

	/**
	 * Creates a new modem login.
	 * 
	 * @param pdm            PDM corresponding to the login.
	 * @param pdmTime        timestamp when the login was received from the PDM.
	 * @param signalStrength signal strength as reported by the PDM.
	 * @param netType        type of network the PDM connected to.
	 */
	public ModemLogin(Pdm pdm, OffsetDateTime pdmTime, Short signalStrength, NetworkType netType) {
		// The id is left unset here because the database assigns it on insert.
		this.pdm = pdm;
		this.pdmTime = pdmTime;
		this.signalStrength = signalStrength;
		this.netType = netType;
	}

	/**
	 * Returns the unique identifier of the entry.
	 * 
	 * @return the unique identifier of the objects instance.
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Modifies the unique identifier. Not necessary when the object is managed by
	 * the database entity manager.
	 * 
	 * @param id the new identifier.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Returns the PDM corresponding to the login.
	 * 
	 * @return the PDM corresponding to the login.
	 */
	public Pdm getPdm() {
		return pdm;
	}

	/**
	 * Modifies the corresponding PDM.
	 * 
	 * @param pdm the new corresponding PDM.
	 */
	public void setPdm(Pdm pdm) {
		this.pdm = pdm;
	}

	/**
	 * Returns the timestamp when the login was received from the PDM.
	 * 
	 * @return the timestamp when the login was received from the PDM.
	 */
	public OffsetDateTime getPdmTime() {
		return pdmTime;
	}

	/**
	 * Modifies the timestamp.
	 * 
	 * @param pdmTime the new timestamp of the login.
	 */
	public void setPdmTime(OffsetDateTime pdmTime) {
		this.pdmTime = pdmTime;
	}

	/**
	 * Returns the signal strength as reported by the PDM.
	 * 
	 * @return the signal strength as reported by the PDM.
	 */
	public Short getSignalStrength() {
		return signalStrength;
	}

	/**
	 * Modifies the reported signal strength of the login.
	 * 
	 * @param signalStrength the new reported signal strength.
	 */
	public void setSignalStrength(Short signalStrength) {
		this.signalStrength = signalStrength;
	}

	/**
	 * Returns the type of network the PDM used to connect.
	 * 
	 * @return the type of network the PDM used to connect.
	 */
	public NetworkType getNetType() {
		return netType;
	}

	/**
	 * Modifies the network type.
	 * 
	 * @param netType the new network type.
	 */
	public void setNetType(NetworkType netType) {
		this.netType = netType;
	}

}
