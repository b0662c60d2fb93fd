/*
 * Carries an ID card bonus type between JSON and the entity. The mode enum is hidden from JSON and
 * exposed instead as its ordinal under tariffIdType.
 */
package de.melnoto.pcon.features.bonus.card_id;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

class BonCardIdTypeDto {
	private Integer id;
	private String key;
	private String description;
	@JsonIgnore
	private BonCardIdTariffIdMode type;

	public static BonCardIdTypeDto fromEntity(BonCardIdTypeEntity cardTypeEnt) {
		BonCardIdTypeDto obj = new BonCardIdTypeDto();
		obj.setId(cardTypeEnt.getId());
		obj.setKey(cardTypeEnt.getKey());
		obj.setDescription(cardTypeEnt.getDescription());
		obj.setType(cardTypeEnt.getMode());

		return obj;
	}

	/**
	 * The value follows enum order: INDEX serializes as 0 and NAME as 1, and a null mode gives
	 * null.
	 */
	@JsonGetter("tariffIdType")
	public Integer getTypeJson() { return type != null ? type.ordinal() : null; }

	@JsonSetter("tariffIdType")
	public void setTypeJson(Integer typeJson) {
		if (typeJson != null) {
			// An ordinal outside 0..1 throws ArrayIndexOutOfBoundsException. Null leaves the
			// current mode unchanged, so reordering the enum constants changes what each number
			// means.
			this.type = BonCardIdTariffIdMode.values()[typeJson];
		}
	}

	public Integer getId() { return id; }

	public void setId(Integer id) { this.id = id; }

	public String getKey() { return key; }

	public void setKey(String key) { this.key = key; }

	public String getDescription() { return description; }

	public void setDescription(String description) { this.description = description; }

	public BonCardIdTariffIdMode getType() { return type; }

	public void setType(BonCardIdTariffIdMode type) { this.type = type; }
}
