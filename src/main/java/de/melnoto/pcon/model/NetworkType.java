package de.melnoto.pcon.model;

/**
 * Types of networks that the PDM modem can connect to when logging in at the
 * mobile provider network.
 */
public enum NetworkType {

	/**
	 * Persisted by name, so renaming a constant breaks existing rows; reordering the constants
	 * does not.
	 */
	GPRS, UMTS, HSDPA, HSUPA, LTE, LAN
}
