/*
 * Maps one row of control.bonus_card_rule, which pairs a card number with tariff text under one ID
 * card bonus type. The tariff is kept as a string because, depending on the type's mode, it holds
 * either a numeric index or a tariff name.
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

@Entity
@Table(name = "bonus_card_rule", schema = "control")
class BonCardIdRuleEntity {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "sbd_id")
	private Integer id;
	@ManyToOne
	@JoinColumn(name = "sbd_type_id")
	private BonCardIdTypeEntity type;
	@Column(name = "sbd_card_nr")
	private String cardNr;
	@Column(name = "sbd_tariff")
	private String tariff;

	public BonCardIdRuleEntity() {
	}

	public Integer getId() { return id; }

	public void setId(Integer id) { this.id = id; }

	public BonCardIdTypeEntity getType() { return type; }

	public void setType(BonCardIdTypeEntity type) { this.type = type; }

	/**
	 * The key accessors read and write the cardNr field. The importer stores it upper-cased, and
	 * lookups upper-case the requested card number to match.
	 */
	public String getKey() { return cardNr; }

	public void setKey(String key) { this.cardNr = key; }

	public String getTariff() { return tariff; }

	public void setTariff(String tariff) { this.tariff = tariff; }
}
