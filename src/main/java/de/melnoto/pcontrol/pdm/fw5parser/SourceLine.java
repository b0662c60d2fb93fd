package de.melnoto.pcontrol.pdm.fw5parser;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Represents a line of an Intel HEX file (the start code ':' at line start is skipped).
 *
 * Each line has the following format:
 * :NNAAAATTDD..DDCC
 *
 * :        - This character represents the start of the line.
 * NN       - Number of bytes in the data field
 * AAAA     - Address field; the first byte is the most significant.
 * TT       - Record type
 * DD..DD   - NN bytes of data.
 * CC       - checksum: the least significant byte of the two's complement sum of the NN+4 preceding
 *            bytes, from the byte count to the last data byte inclusive.
 */
public class SourceLine {

    private int address;
    private int type;
    private byte[] data;

    public void parse(String line) throws DecoderException, IOException {
        // The first character is dropped unchecked. Odd-length or non-hex text throws
        // DecoderException.
        byte[] rawData = Hex.decodeHex(line.substring(1).toCharArray());

        // The checksum is checked before the declared length.
        if(!verifyLineChecksum(rawData)) {
            throw new IOException("Checksum calculation failed");
        }

        int length = rawData[0] & 0xff;
        this.address = bytesToUnsignedInt(Arrays.copyOfRange(rawData, 1, 3));
        this.type = rawData[3] & 0xff;
        // Data is everything between the type byte and the trailing checksum.
        this.data = Arrays.copyOfRange(rawData, 4, rawData.length - 1);

        if (length != data.length) {
            String errorText = "Data size is incorrect; declared " + length + "B, found " + data.length + "B";
            throw new IOException(errorText);
        }
    }

    public int getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Example: bytes 03 00 30 00 02 33 7A sum to 0xE2, so the checksum must be 0x1E.
     */
    public static boolean verifyLineChecksum(byte[] rawData) {
        // sum over all content except last byte (=checksum)
        int expectedChecksum = rawData[rawData.length - 1] & 0xff;
        int crc = 0;
        for (int i = 0; i < rawData.length - 1; i++) {
            int b = rawData[i] & 0xff;
            crc += b;
        }
        // invert and add 1
        crc = (1 + (~crc & 0xff));
        // This mask is needed when the low byte of the sum is 0: 1 + 0xFF is 0x100, which must
        // become 0.
        crc &= 0xff;
        return crc == expectedChecksum;
    }

    /**
     * Interprets the supplied byte group as an integer.
     * Array can be up to 4 bytes long to be converted to an integer.
     * First byte in array is interpreted as "most significant".
     * @param data a byte array that shall be interpreted as unsigned int.
     * @return  unsigned int representation of array contents.
     * @throws IllegalStateException if a 4 byte max length is exceeded.
     */
    public static int bytesToUnsignedInt(byte[] data) {

        if(data.length > 4) {
            throw new IllegalStateException("An array to be converted to int can be up to 4 characters long.");
        }

        // Example: {0x12, 0x34} gives 0x1234 and an empty array gives 0. Four bytes with the top
        // bit set give a negative int.
        int result = 0;
        for (byte b : data) {
            result <<= 8;
            result += b & 0xff;
        }

        return result;
    }

}
