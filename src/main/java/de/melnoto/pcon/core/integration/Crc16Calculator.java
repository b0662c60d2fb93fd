package de.melnoto.pcon.core.integration;

import org.apache.commons.lang3.StringUtils;

/**
 * CRC calculator used in PDM5 and PDM7 messages. The calculator can be re-used multiple times. The code
 * does not have builder paradigm to make it easily to create stream processing in Spring Integration.
 * 
 *
 */
public class Crc16Calculator {
	public static final int DEFAULT_CRC_INIT_VALUE = 0xFFFF; 
	private int crc;
	
	public Crc16Calculator() {
		this.crc = DEFAULT_CRC_INIT_VALUE;
	}
	
	/**
	 * Rarely used constructor for initialize the CRC register with value different from 0xFFFF.
	 * @param initValue init value of the CRC register
	 */
	public Crc16Calculator( int initValue ) {
		this.crc = initValue;
	}
	
	/**
	 * Reset the calculator to be used again.
	 */
	public void reset() {
		this.crc = DEFAULT_CRC_INIT_VALUE;
	}
	
	/**
	 * Add bytes to calculated CRC. This method is used for calculation on streams.
	 * @param data
	 */
	public void addBytes( byte[] data ) {
		// State carries over, so feeding chunks gives the same CRC as one call over the
		// concatenated bytes.
		this.crc = calculateCrc(data, this.crc);
	}
	
	/**
	 * Calculated CRC value as a number.
	 * @return CRC number
	 */
	public int getCrc() {
		return this.crc;
	}
	
	/**
	 * Convert CRC string to number.
	 * @param crcString 4-char hexadecimal number
	 * @return the CRC number
	 */
	public static final int stringCrcToNumer(String crcString) {
		// Accepts hex without a prefix. The length is not checked, and non-hex input throws
		// NumberFormatException.
		return Integer.parseInt(crcString, 16);
	}
	
	/**
	 * Convert CRC number to string.
	 * @param crc CRC number
	 * @return CRC as a 4-char string
	 */
	public static final String numberCrcToString(int crc) {
		// Example: 0x1a becomes "001A". Values above 0xFFFF would give more than four characters.
		var crcString = Integer.toHexString(crc);
		var crcPadded = StringUtils.leftPad(crcString, 4, '0');
		return StringUtils.upperCase(crcPadded);
	}
	
	/**
	 * Calculate CRC.
	 * @param data bytes of which the CRC should be calculated
	 * @return CRC string
	 */
	public static final String calculateCrcString( byte[] data ) {
		return calculateCrcString( data, DEFAULT_CRC_INIT_VALUE );
	}
	
	/**
	 * Calculate CRC.
	 * @param data bytes of which the CRC should be calculated
	 * @param initCrc initial value of CRC register
	 * @return CRC string
	 */
	public static final String calculateCrcString( byte[] data, int initCrc ) {
		int crc = calculateCrc(data, initCrc);
		return numberCrcToString(crc);
	}
	
	/**
	 * Calculate CRC.
	 * @param data bytes of which the CRC should be calculated
	 * @param initCrc initial value of CRC register
	 * @return CRC number
	 */
	public static final int calculateCrc( byte[] data, int initCrc ) {
		// An empty array returns initCrc unchanged and unmasked.
		var workCrc = initCrc;
		int crcConst = 0x00FF;
		int secondCrcConst = 0xFFFF;		
		for (byte t : data) {
			// The mask turns the sign-extended byte into 0..255 before XOR into the register.
			workCrc = workCrc ^ ((int) t & crcConst);
			int tempVal = (workCrc ^ (workCrc << 4)) & crcConst;
			workCrc = (workCrc >> 8) ^ ( tempVal << 8 ) ^ ( tempVal << 3 ) ^ ( tempVal >> 4 );
			// Keeps the register at 16 bits, which also trims an init value wider than 16 bits.
			workCrc = workCrc & secondCrcConst;
		} 
		return workCrc;
    }
}
