package de.melnoto.pcon.core.integration;

import org.apache.commons.lang3.StringUtils;

/**
 * The class {@code Crc16} can be used to calculate a 16-Bit CRC value over a given byte array.
 *
 * <p>To calculate a CRC value over a number of byte arrays you can use the two step algorithm. First add all
 * byte arrays to the buffer with {@link #addBytes(byte[])}. After this, get the calculated CRC with {@link #getCrc()}.
 * Then reset the buffer with {@link #reset()} and start over.
 */
public class Crc16 {

    /**
     * The default start value which is used to initialize the CRC calculation.
     */
    public static final int DEFAULT_CRC_INIT_VALUE = 0xFFFF;
    /**
     * Saves the intermediate result of the calculation over the previous bytes.
     */
    private int crc;

    /**
     * Creates a new {@code Crc16} instance with the default init value.
     */
    public Crc16() {
        this.crc = DEFAULT_CRC_INIT_VALUE;
    }

    /**
     * Creates a new {@code Crc16} instance with a given init value.
     *
     * @param initValue init value to use for CRC calculation.
     */
    public Crc16(int initValue) {
        this.crc = initValue;
    }

    /**
     * Resets the internal CRC buffer to the default init value of {@link #DEFAULT_CRC_INIT_VALUE}.
     */
    public void reset() {
        // Always returns to the default value, even if the instance was created with another init
        // value.
        this.crc = DEFAULT_CRC_INIT_VALUE;
    }

    /**
     * Adds the bytes to the CRC buffer. Recalculates the CRC over all previous bytes.
     *
     * @param data bytes to calculate CRC over.
     */
    public void addBytes(byte[] data) {
        // The previous CRC is the init value, so data added in several arrays gives the same CRC
        // as one array holding all of it.
        this.crc = calculateCrc(data, crc);
    }

    /**
     * Returns the current CRC value.
     *
     * @return the current CRC value
     */
    public int getCrc() {
        return this.crc;
    }

    /**
     * Converts string representation to its numeric representation.
     *
     * @param crcString string representation of CRC value
     * @return numeric representation
     */
    public static final int stringCrcToNumer(String crcString) {
        // Parses hexadecimal and is case-insensitive. Non-hex input throws NumberFormatException.
        return Integer.parseInt(crcString, 16);
    }

    /**
     * Converts a numeric CRC value to its string representation.
     * The string is upper case hexadecimal, left-padded with zeros to at least four digits.
     *
     * @param crc crc to convert to string
     * @return uppercase string with four digits crc value
     */
    public static final String numberCrcToString(int crc) {
        // Values from calculateCrc fit 16 bits, giving at most four hex digits. Example: 0x1a
        // gives "1a", padded to "001A". A negative int would give eight digits.
        String crcString = Integer.toHexString(crc);
        String crcPadded = StringUtils.leftPad(crcString, 4, '0');
        String crcUpper = StringUtils.upperCase(crcPadded);
        return crcUpper;
    }

    /**
     * Calculates the CRC value of the given bytes using the {@link #DEFAULT_CRC_INIT_VALUE}.
     * The CRC value is returned as a string value.
     *
     * @param data the bytes to calculate the CRC over
     * @return The calculated CRC value as a string value
     * @see #calculateCrc(byte[], int)
     * @see #numberCrcToString(int)
     */
    public static final String calculateCrcString(byte[] data) {
        return calculateCrcString(data, DEFAULT_CRC_INIT_VALUE);
    }

    /**
     * Calculates the CRC value of the given bytes.
     * The CRC value is returned as a string value.
     *
     * @param data the bytes to calculate the CRC over
     * @param initCrc init value to be used for calculation
     * @return The calculated CRC value as a string value
     * @see #calculateCrc(byte[], int)
     * @see #numberCrcToString(int)
     */
    public static final String calculateCrcString(byte[] data, int initCrc) {
        int crc = calculateCrc(data, initCrc);
        return numberCrcToString(crc);
    }

    /**
     * Calculates the CRC value of the given bytes.
     * The CRC value is returned as an integer.
     *
     * @param data the bytes to calculate the CRC over
     * @param initCrc init value to be used for calculation
     * @return The calculated CRC value as {@code Integer}
     */
    public static final int calculateCrc(byte[] data, int initCrc) {
        // Table-free byte-wise CRC with no final XOR; the register is returned as is. Empty data
        // returns initCrc unchanged, e.g. "FFFF" with the default.
        int workCrc = initCrc;
        int crcConst = 0x00FF; // calculate with least significant 8 bits
        int secondCrcConst = 0xFFFF; // keep the result within 16 bits
        for (byte t : data) {
            // Masking drops the sign extension of the byte, e.g. (byte) 0x80 is -128 but
            // contributes 0x80.
            workCrc ^=  (t & crcConst);
            int tempVal = (workCrc ^ (workCrc << 4)) & crcConst;
            // tempVal is below 256. workCrc is non-negative here, so the signed shift acts as an
            // unsigned one.
            workCrc = (workCrc >> 8) ^ (tempVal << 8)  ^ (tempVal << 3) ^ (tempVal >> 4);
            // Keeps the result within 16 bits even if initCrc had higher bits set.
            workCrc &= secondCrcConst;
        }
        return workCrc;
    }
}
