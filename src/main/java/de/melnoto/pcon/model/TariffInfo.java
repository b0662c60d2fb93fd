/*
 * Maps control.tariff_info, a named tariff with visible and epos flags, and bases its equality on
 * the database id.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Objects;

/**
 * A tariff known by name, shared by the PDMs that offer it and referenced by payments.
 */
@Entity
@Table(name = "tariff_info", schema = "control")
public class TariffInfo {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "tai_id", nullable = false)
	private Integer id;

	@Column(name = "tai_name")
	private String name;

	@Column(name = "tai_visible")
	private Boolean visible;

	@Column(name = "tai_epos")
	private Boolean epos;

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

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public Boolean getEpos() {
		return epos;
	}

	public void setEpos(Boolean epos) {
		this.epos = epos;
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, so a tariff without an id hashes to 0, and its hash changes once
		// the database assigns the id.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only to itself or to another TariffInfo with the same non-null id; two unsaved
		// tariffs with the same name are never equal.
		return this == obj || (obj instanceof TariffInfo other && id != null && id.equals(other.id));
	}

	@Override
	public String toString() {
		// Shows id and name only, leaving out both flags.
		return "TariffInfo[id=" + id + ", name=" + name + "]";
	}
}
