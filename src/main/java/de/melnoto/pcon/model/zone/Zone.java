/*
 * Maps control.zone, a named and coloured zone inside an area, with an enforcement mode, a default
 * flag and the PDMs assigned to it. The PDM list is the inverse of Pdm's zone link, and identity
 * follows the database id.
 */
package de.melnoto.pcon.model.zone;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;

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

import java.util.List;
import java.util.Objects;

/**
 * A zone used in an area to group PDMs. The enforcement mode is stored by its ordinal.
 */
@Entity
@Table(name = "zone", schema = "control")
public class Zone {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "zon_id", nullable = false)
	private Integer id;

	@Column(name = "zon_name")
	private String name;

	@Column(name = "zon_description")
	private String description;

	@Column(name = "zon_color")
	private String color;

	/**
	 * ORDINAL stores the constant's position, so inserting or reordering EnforcementMode constants
	 * changes what existing rows mean; only appending at the end keeps them.
	 */
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "zon_enforcement")
	private EnforcementMode enforcementMode;

	/**
	 * Boxed, so it may be null as well as true or false. Nothing in this class limits an area to
	 * one default zone.
	 */
	@Column(name = "zon_default")
	private Boolean isDefaultZone;

	/**
	 * Inverse side: a PDM joins a zone through its own zone field, the one UiPdmGeo reads, so
	 * adding here writes nothing.
	 */
	@OneToMany(mappedBy = "zone")
	private List<Pdm> pdms;

	/**
	 * Lazy link to the owning area through zon_area_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "zon_area_id")
	private Area area;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public EnforcementMode getEnforcementMode() {
		return enforcementMode;
	}

	public void setEnforcementMode(EnforcementMode enforcementMode) {
		this.enforcementMode = enforcementMode;
	}

	public Boolean getIsDefaultZone() {
		return isDefaultZone;
	}

	public void setIsDefaultZone(Boolean isDefaultZone) {
		this.isDefaultZone = isDefaultZone;
	}

	public List<Pdm> getPdms() {
		return pdms;
	}

	public void setPdms(List<Pdm> pdms) {
		this.pdms = pdms;
	}

	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		// Reads other.getId() rather than the field, so the comparison still works when other is a
		// Hibernate proxy whose fields are not loaded.
		return this == obj || (obj instanceof Zone other && id != null && id.equals(other.getId()));
	}

	@Override
	public String toString() {
		// Shows id and name only.
		return "Zone[id=" + id + ", name=" + name + "]";
	}
}
