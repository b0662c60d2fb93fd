/*
 * Maps control.software_description, the metadata of one uploaded software file: target device
 * type and model, version, display name, note, creation time, author and an optional area. The
 * stored content is reached through its software paths, each of which also points to a
 * SoftwareItem. Download plans refer back to the description. Both lists are inverse sides without
 * cascade, and identity follows the database id.
 */
package de.melnoto.pcon.model.download;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.appmanagement.User;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

/**
 * Describes an uploaded software file. Without an area it is global and offered to every area.
 */
@Entity
@Table(name = "software_description", schema = "control")
public class SoftwareDescription {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "swd_id", nullable = false)
	private Integer id;

	@Column(name = "swd_visible")
	private Boolean visible;

	@Column(name = "swd_file_name")
	private String fileName;

	/**
	 * Stored by constant name, so renaming a DeviceType constant leaves existing rows unreadable,
	 * while reordering the constants does not affect them.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "swd_device_type")
	private DeviceType deviceType;

	@Column(name = "swd_model")
	private String model;

	@Column(name = "swd_version")
	private String version;

	@Column(name = "swd_name")
	private String name;

	@Column(name = "swd_note")
	private String note;

	@Column(name = "swd_time_created")
	private OffsetDateTime timeCreated;

	/**
	 * Lazy; a null swd_area_id is the global case, so code that lists software for one area has to
	 * include rows with no area as well.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "swd_area_id")
	private Area area;

	/**
	 * Lazy link to the uploading user through swd_author_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "swd_author_id")
	private User author;

	/**
	 * Inverse of SoftwarePath.softwareDescription; the link lives in the path row, so adding here
	 * writes nothing. With no cascade, deleting a description does not remove its paths.
	 */
	@OneToMany(mappedBy = "softwareDescription")
	private List<SoftwarePath> softwarePaths;

	/**
	 * Inverse of DownloadPlan.softwareDescription, also without cascade; existing plans still
	 * point at this row when it is deleted.
	 */
	@OneToMany(mappedBy = "softwareDescription")
	private List<DownloadPlan> plans;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public OffsetDateTime getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(OffsetDateTime timeCreated) {
		this.timeCreated = timeCreated;
	}

	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

	public List<SoftwarePath> getSoftwarePaths() {
		return softwarePaths;
	}

	public void setSoftwarePaths(List<SoftwarePath> softwarePaths) {
		this.softwarePaths = softwarePaths;
	}

	public List<DownloadPlan> getPlans() {
		return plans;
	}

	public void setPlans(List<DownloadPlan> plans) {
		this.plans = plans;
	}

	@Override
	public int hashCode() {
		// Based only on id, so it is 0 before insert and changes once the id is assigned.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		// A description without an id equals only itself.
		return this == obj || (obj instanceof SoftwareDescription other && id != null && id.equals(other.id));
	}
}
