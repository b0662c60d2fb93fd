package de.melnoto.pcon.features.bonus.card_id;

/**
 * ID-card bonus request of a PDM (local BID): the card key and the bonus type name.
 */
class BonIdRequestDto {

	private String key;
	private String type;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
