/*
 * JPA entity for one row of control.bonus_id_rule: a card key with its tariff, optional expiration
 * and usage count, owned by one bonus type. Rules are looked up by key, type zone and type name,
 * reset per type by bulk update and deleted per type before an Excel import.
 */
package de.melnoto.pcon.features.bonus.card_id;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.OffsetDateTime;

@Entity
@Table(name = "bonus_id_rule", schema = "control")
class BonIdRuleEntity implements Serializable {

	private static final long serialVersionUID = -1632041003934785850L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Integer id;

	/**
	 * Many rules share one type, and the zone and type name used in lookups are reached through
	 * this link.
	 */
	@ManyToOne
	@JoinColumn(name = "type_id")
	private BonIdTypeEntity type;

	/**
	 * Lookups upper-case the requested key, so a key stored in lower case is never found.
	 */
	@Column(name = "key")
	private String key;

	@Column(name = "sbd_tariff")
	private String tariff;

	/**
	 * The value is stored with its offset, and each reply converts it to the zone's local time;
	 * null means the rule never expires.
	 */
	@Column(name = "expiration")
	private OffsetDateTime expiration;

	/**
	 * Raised by usage requests, and set to zero for a whole type by the reset query.
	 */
	@Column(name = "used_count")
	private Integer usedTimes;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public BonIdTypeEntity getType() {
		return type;
	}

	public void setType(BonIdTypeEntity type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTariff() {
		return tariff;
	}

	public void setTariff(String tariff) {
		this.tariff = tariff;
	}

	public OffsetDateTime getExpiration() {
		return expiration;
	}

	public void setExpiration(OffsetDateTime expiration) {
		this.expiration = expiration;
	}

	public Integer getUsedTimes() {
		return usedTimes;
	}

	public void setUsedTimes(Integer usedTimes) {
		this.usedTimes = usedTimes;
	}

}
