/*
 * JPA entity for control.bonus_id_type describing one ID-card bonus type within a zone. It holds a
 * name and description, a tariff-id mode, a maximum issue count, a cron reset pattern with the
 * stored time of the next reset, and its rules as BonIdRuleEntity rows. The class only maps
 * columns and computes no reset time from the pattern, so nextReset must be kept in step with
 * cronResetPattern by whoever changes either.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * ID-card bonus type of a zone: its rules (definition), tariff id mode, issue limit and reset pattern.
 */
@Entity
@Table(name = "bonus_id_type", schema = "control")
class BonIdTypeEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	/**
	 * Stored as the constant's name, so reordering BonIdTariffIdMode is harmless but renaming a
	 * constant leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "mode")
	private BonIdTariffIdMode mode;

	/**
	 * Integer, so the column may be null; this class gives null no meaning of its own.
	 */
	@Column(name = "max_issues")
	private Integer maxIssues;

	@Column(name = "cron_reset_pattern")
	private String cronResetPattern;

	/**
	 * Kept with its offset in the column; nothing here updates it.
	 */
	@Column(name = "next_reset")
	private OffsetDateTime nextReset;

	/**
	 * Inverse side owned by each rule's type field; adding a rule to this list alone does not
	 * persist the link, and under the JPA default the list is loaded lazily.
	 */
	@OneToMany(mappedBy = "type")
	private List<BonIdRuleEntity> definition;

	@ManyToOne
	@JoinColumn(name = "zone_id")
	private Zone zone;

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

	public BonIdTariffIdMode getMode() {
		return mode;
	}

	public void setMode(BonIdTariffIdMode mode) {
		this.mode = mode;
	}

	public Integer getMaxIssues() {
		return maxIssues;
	}

	public void setMaxIssues(Integer maxIssues) {
		this.maxIssues = maxIssues;
	}

	public String getCronResetPattern() {
		return cronResetPattern;
	}

	public void setCronResetPattern(String cronResetPattern) {
		this.cronResetPattern = cronResetPattern;
	}

	public OffsetDateTime getNextReset() {
		return nextReset;
	}

	public void setNextReset(OffsetDateTime nextReset) {
		this.nextReset = nextReset;
	}

	public List<BonIdRuleEntity> getDefinition() {
		return definition;
	}

	public void setDefinition(List<BonIdRuleEntity> definition) {
		this.definition = definition;
	}

	public Zone getZone() {
		return zone;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

}
