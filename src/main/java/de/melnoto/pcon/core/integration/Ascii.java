package de.melnoto.pcon.core.integration;

/**
 * Class for basic ASCII character definition
 * 
 */
class Ascii {
	/**
	 * Standard ASCII codes for SOH, STX and ETX.
	 */
	public static final byte SOH = 0x01;
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	
	// Prevent instantiation
	private Ascii() {}
}
