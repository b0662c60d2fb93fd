package de.melnoto.pcon.model;

import de.melnoto.pcon.model.download.DownloadTarget;


import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.JdbcType;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.hibernate.dialect.type.PostgreSQLEnumJdbcType;

/**
 * Pdm hardware part
 *
 * The PostgreSQL enums are mapped with EnumType.STRING together with the
 * PostgreSQLEnumJdbcType adapter and a special columnDefinition.
 *
 * JSON is used here for mapping the jsonb column to a string for keeping the fetched value.
 */
@Entity
@Table(name = "hw_device", schema = "control")
public class PdmHwDevice {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	@Column(name = "device_name")
	private String deviceName;

	@Column(name = "part_model")
	private String model;

	/**
	 * Part of the pdm device, stored as a PostgreSQL enum.
	 */
	@Column(name = "part", columnDefinition = "\"control\".\"device_part\"\n")
	@Enumerated(EnumType.STRING)
	@JdbcType(PostgreSQLEnumJdbcType.class)
	private PdmHwDevicePart part;

	/**
	 * Download target for updating this part, may be {@code null}.
	 */
	@Column(name = "target", columnDefinition = "\"control\".\"download_target\"\n")
	@Enumerated(EnumType.STRING)
	@JdbcType(PostgreSQLEnumJdbcType.class)
	private DownloadTarget target;

	@Column(name = "part_version")
	private String version;

	@Column(name = "part_sn")
	private String serialNumber;

	/**
	 * Whether the part may be updated; {@code true} is the default.
	 */
	@Column(name = "allow_update")
	private boolean updatable = true;

	/** timestamp when the part data was received */
	@Column(name = "received")
	private OffsetDateTime timestamp;

	/**
	 * The jsonb column is kept as a raw String and is never parsed here.
	 */
	@JdbcTypeCode(SqlTypes.JSON)
	@Column(name = "properties", columnDefinition = "jsonb")
	private String properties;

	/**
	 * Lazy owning side of Pdm.devices; this field decides the stored pdm_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pdm_id")
	private Pdm pdm;


	/**
	 * Copies model, version, serial number, updatable flag and properties from the given
	 * {@link PdmHwDevice} to this one.
	 * @param src the given pdm hw device
	 */
	public void copyValuesFrom(PdmHwDevice src) {
		// Only descriptive values are copied. id, deviceName, part, target, timestamp and pdm are
		// kept, so the target keeps its identity and receive time. src must be non-null.
		this.model = src.model;
		this.version = src.version;
		this.serialNumber = src.serialNumber;
		this.updatable = src.updatable;
		this.properties = src.properties;
	}

	@Override
	public String toString() {
		// The updatable flag is printed only when a target is set.
		final String updatableStr = updatable ? "updatable" : "not updatable";
		String result = "Device: " + deviceName + "/" + part;
		if (target != null) {
			result += " (" + target + ", " + updatableStr + "):";
		}
		// Model is appended even when null and then prints as "null". Blank version, serial number
		// and properties are left out.
		result += " " + model;
		if (StringUtils.isNotBlank(version)) {
			result += ", ver: " + version;
		}
		if (StringUtils.isNotBlank(serialNumber)) {
			result += ", #" + serialNumber;
		}
		if (StringUtils.isNotBlank(properties)) {
			result += ", {" + properties + "}";
		}
		return result;
	}

	/**
	 * Uses the enum constant name, not the JSON name. For example, deviceName "main" with part
	 * CONFIG gives "main/CONFIG".
	 */
	public String toPathString() {
		return getDeviceName() + "/" + getPart();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public PdmHwDevicePart getPart() {
		return part;
	}

	public void setPart(PdmHwDevicePart part) {
		this.part = part;
	}

	public DownloadTarget getTarget() {
		return target;
	}

	public void setTarget(DownloadTarget target) {
		this.target = target;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isUpdatable() {
		return updatable;
	}

	public void setUpdatable(boolean updatable) {
		this.updatable = updatable;
	}

	public OffsetDateTime getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(OffsetDateTime timestamp) {
		this.timestamp = timestamp;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public Pdm getPdm() {
		return pdm;
	}

	public void setPdm(Pdm pdm) {
		this.pdm = pdm;
	}

}
