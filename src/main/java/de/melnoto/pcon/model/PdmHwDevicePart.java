/*
 * Hardware device parts, each with a short name used in JSON.
 */
package de.melnoto.pcon.model;

/**
 * Pdm hardware parts with their JSON names.
 */
public enum PdmHwDevicePart {
	DEVICE("dev"),
	CONFIG("cfg");

	private String jsonName;

	private PdmHwDevicePart(String jsonName) {
		this.jsonName = jsonName;
	}

	public String jsonName() {
		return jsonName;
	}

	/**
	 * Matches the exact JSON name. A null or unknown name throws EnumIndexOutOfBoundsException
	 * rather than returning null.
	 */
	public static PdmHwDevicePart formJsonName(String jsonName) {
		for (PdmHwDevicePart e : PdmHwDevicePart.values()) {
			if (e.jsonName.equals(jsonName)) {
				return e;
			}
		}
		throw new EnumIndexOutOfBoundsException(jsonName, PdmHwDevicePart.class);
	}

}
