/*
 * Maps one row of control.area_partner: an area, a partner type and a configuration held as raw
 * text. This mapping declares no unique constraint on area and type. The config is stored as a
 * plain String and is neither parsed nor checked here.
 */
package de.melnoto.pcon.model;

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

/**
 * The configuration of one partner integration in an area, kept as JSON text; one row per area
 * and partner type.
 */
@Entity
@Table(name = "area_partner", schema = "control")
public class AreaPartner {

	/**
	 * Identity-generated; null until persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Integer id;

	/**
	 * Lazy, so the area is loaded on first access, and reading it outside an open persistence
	 * context can fail.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "area_id", nullable = false)
	private Area area;

	/**
	 * EnumType.STRING stores the constant's name, so renaming a constant breaks existing rows.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "type", nullable = false)
	private AreaPartnerType type;

	/**
	 * Stored as text without any JSON type mapping, unlike PdmHwStatus.
	 */
	@Column(name = "config")
	private String config;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area;
	}

	public AreaPartnerType getType() {
		return type;
	}

	public void setType(AreaPartnerType type) {
		this.type = type;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}
}
