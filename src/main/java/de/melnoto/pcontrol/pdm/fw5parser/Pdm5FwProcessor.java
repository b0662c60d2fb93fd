/*
 * Converts an Intel HEX text stream into a flat binary image. convert parses each line with
 * SourceLine, applies extended address records to a running offset, and collects data records by
 * absolute address in a sorted map. It then writes them out with 0xFF-filled gaps and a CRC16 over
 * every written byte. While parsing, data records are fed to searchVersion until a version block
 * after the magic word is found; getInfo and getCrc return those results only after convert has
 * run.
 */
package de.melnoto.pcontrol.pdm.fw5parser;

import de.melnoto.pcon.core.integration.Crc16Calculator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pdm5FwProcessor {

    private final static Logger logger = LoggerFactory.getLogger(Pdm5FwProcessor.class);

    private static final String MAGIC_WORD = "superkallifragelistikexpialigetisch";

    private static final int FILLER_CHUNK_SIZE = 4096;

    /**
     * Sliding window over the last magic-word-length-plus-10 characters; it survives across
     * searchVersion calls, so a version block split over two records is still found.
     */
    private StringBuffer magicSearchBuffer = new StringBuffer(MAGIC_WORD.length() + 10);

    private Fw5VersionInfo info;
    private String crc;

    public void convert(Reader txtInput, OutputStream binData) throws IOException {
        Map<Integer, byte[]> binFirmwareMap = new TreeMap<>();

        int lineNumber = 0;

        try (BufferedReader reader = new BufferedReader(txtInput)) {
            String line;

            SourceLine sl = new SourceLine();
            int offset = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                sl.parse(line);
                switch (sl.getType()) {
                    case 0x00: {
                        // record
                        int address = offset + sl.getAddress();
                        binFirmwareMap.put(address, sl.getData());
                        // Only the first match is kept; later records are not searched once info
                        // is set.
                        if (this.info == null) {
                            this.info = searchVersion(sl.getData());
                        }
                        break;
                    }
                    case 0x01: // last record
                        logger.debug("End of file");
                        break;
                    case 0x02:
                        // extended segment address
                        offset = SourceLine.bytesToUnsignedInt(sl.getData());
                        // Segment base: data 0x1000 gives offset 0x10000.
                        offset <<= 4; // *16
                        break;
                    case 0x04:
                        // extended linear address
                        offset = SourceLine.bytesToUnsignedInt(sl.getData());
                        // Linear base: data 0x0800 gives offset 0x08000000, added to each later
                        // record's 16-bit address.
                        offset <<= 16; // *65536
                        break;
                    case 0x03: // start segment address
                    case 0x05: // start linear address
                        break;
                    default:
                        throw new IOException("Unexpected record type " + sl.getType());
                }
            }

        } catch (IOException | DecoderException e) {
            // Parse, checksum, hex-decoding and unknown-type errors, as well as read failures, are
            // reported with the count of the line being read.
            throw new IOException("Cannot parse firmware file on line " + lineNumber + ". " + e.getMessage());
        }

        // write final binary - fill gaps with 0xFF
        // also calculate crc
        Crc16Calculator crc16 = new Crc16Calculator();
        // The TreeMap iterates in ascending address order, so the image starts at the lowest
        // record address, not at zero; at least one data record is needed for this first key.
        int lastAddress = binFirmwareMap.keySet().iterator().next();
        for (Integer address : binFirmwareMap.keySet()) {
            if (address - lastAddress > 0) {
                // Gaps are written in chunks of at most FILLER_CHUNK_SIZE; e.g. a 5000-byte gap
                // writes 4096 bytes, then a 904-byte copy.
                byte[] filler = new byte[Math.min(address - lastAddress, FILLER_CHUNK_SIZE)];
                Arrays.fill(filler, (byte) 0xff);
                while (address - lastAddress > 0) {
                    int chunkLength = Math.min(address - lastAddress, filler.length);
                    byte[] chunk = chunkLength == filler.length ? filler : Arrays.copyOf(filler, chunkLength);
                    binData.write(chunk);
                    crc16.addBytes(chunk);
                    lastAddress += chunk.length;
                }
            }
            byte[] data = binFirmwareMap.get(address);
            binData.write(data);
            crc16.addBytes(data);
            lastAddress += data.length;
        }
        crc = Crc16Calculator.numberCrcToString(crc16.getCrc());
    }

    public Fw5VersionInfo getInfo() {
        return info;
    }

    public String getCrc() {
        return crc;
    }

    public Fw5VersionInfo searchVersion(byte[] data) {
        // ISO-8859-1 maps each byte to one char of the same value, so getBytes later restores the
        // original bytes.
        String txtData = new String(data, StandardCharsets.ISO_8859_1); // or we get problems with char-sign
        for (char c : txtData.toCharArray()) {
            if (magicSearchBuffer.capacity() == magicSearchBuffer.length()) {
                magicSearchBuffer.deleteCharAt(0);
            }
            magicSearchBuffer.append(c);
            // A hit needs the window to start with the magic word. The character right after it is
            // skipped, and 9 bytes follow: a little-endian float version, then day, month and year
            // bytes, and the last two characters, read as the type string.
            if (magicSearchBuffer.length() == MAGIC_WORD.length() + 10
                    && magicSearchBuffer.toString().startsWith(MAGIC_WORD)) {
                byte[] magicSearchBufferBytes = magicSearchBuffer.toString().getBytes(StandardCharsets.ISO_8859_1);
                byte[] versionBytes = Arrays.copyOfRange(magicSearchBufferBytes, MAGIC_WORD.length() + 1,
                    magicSearchBufferBytes.length);
                ByteBuffer bb = ByteBuffer.wrap(versionBytes).order(ByteOrder.LITTLE_ENDIAN);
                float version = bb.getFloat();
                byte day = bb.get();
                byte month = bb.get();
                byte year = bb.get();
                String type = magicSearchBuffer.toString()
                        .substring(magicSearchBuffer.toString().length() - 2);
                Fw5VersionInfo result = new Fw5VersionInfo(version, day, month, year, type);
                logger.debug(result.toString());
                return result;
            }
        }
        // Null means no complete block yet; the partial window is kept for the next call.
        return null;
    }

}
