/*
 * JPA entity for control.bonus_counting_rule. It is a named counter that belongs to one zone and
 * carries a maximum, and its per-day values are BonCounter1UsageEntity rows that reference it.
 */
package de.melnoto.pcon.features.bonus.counter1;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

/**
 * Named counter of a zone with its daily maximum; the daily values are BonCounter1UsageEntity rows.
 */
@Entity
@Table(name = "bonus_counting_rule", schema = "control")
class BonCounter1RuleEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	/**
	 * A PDM increment refers to a counter by this name; no uniqueness is declared in this mapping.
	 */
	@Column(name = "name")
	private String name;

	/**
	 * Integer, so the column may be null.
	 */
	@Column(name = "max")
	private Integer max;

	@ManyToOne
	@JoinColumn(name = "zone_id")
	private Zone zone;

	/**
	 * Inverse side owned by the usage rows' rule field; adding to this list alone does not persist
	 * the link, and under the JPA default the list is loaded lazily.
	 */
	@OneToMany(mappedBy = "rule")
	private List<BonCounter1UsageEntity> usage;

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

	public Integer getMax() {
		return max;
	}

	public void setMax(Integer max) {
		this.max = max;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

	public List<BonCounter1UsageEntity> getUsage() {
		return usage;
	}

	public void setUsage(List<BonCounter1UsageEntity> usage) {
		this.usage = usage;
	}

}
