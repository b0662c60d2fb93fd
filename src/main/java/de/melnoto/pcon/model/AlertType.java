/*
 * Alert levels, with a lookup by declaration position.
 */
package de.melnoto.pcon.model;

public enum AlertType {

	NONE,
	INFO,
	WARNING,
	ERROR,
	CRITICAL,
	NEW;
	
	/**
	 * Uses declaration order, so 2 gives WARNING; an ordinal below 0 or above 5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static AlertType fromOrdinal(int ordinal) {
		return AlertType.values()[ordinal];
	}
}
