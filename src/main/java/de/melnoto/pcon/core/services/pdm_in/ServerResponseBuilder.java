package de.melnoto.pcon.core.services.pdm_in;

import de.melnoto.pcon.core.integration.Crc16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create text or binary data for building a server message.
 */
public class ServerResponseBuilder {
    private static final Logger log = LoggerFactory.getLogger(ServerResponseBuilder.class);

    private static final MnemonicOrderComparator MNEMONIC_ORDER_COMPARATOR = new MnemonicOrderComparator();

    /**
     * Initial buffer size for binary data. The stream grows past it as needed.
     */
    private static final int DEFAULT_CAPACITY = 100;

    /**
     * EMPTY until the first append. After that the builder stays ASCII or BINARY, and the other
     * kind of append throws.
     */
    public enum BuilderMode {
        EMPTY, BINARY, ASCII
    };

    private BuilderMode mode = BuilderMode.EMPTY;
    private ByteArrayOutputStream binaryData;
    /**
     * Keyed by mnemonic, so repeating a name keeps only the last value.
     */
    private Map<String,String> mnemonics;
    private final Map<String, Object> properties;
    private Charset charset;
    private boolean processingError;

    /**
     * Create a new server response builder with default capacity.
     * @param charset used for text
     * @see ByteArrayOutputStream#ByteArrayOutputStream(int)
     */
    public ServerResponseBuilder(final Charset charset){
        this.charset = charset;
        binaryData = new ByteArrayOutputStream(DEFAULT_CAPACITY);
        properties = new HashMap<>();
        processingError = false;
        mnemonics = new HashMap<>();
    }

    /**
     * Create a new server response builder with initial capacity.
     * @param charset used for text
     * @param capacity the initial size
     * @throws IllegalArgumentException if size is negative
     * @see ByteArrayOutputStream#ByteArrayOutputStream(int)
     */
    public ServerResponseBuilder(final Charset charset, final int capacity){
        this.charset = charset;
        binaryData = new ByteArrayOutputStream(capacity);
        properties = new HashMap<>();
        processingError = false;
        mnemonics = new HashMap<>();
    }

    public Charset charset(){ return charset; }

    /**
     * Append message mnemonic and value. If an equal key is already added its value is replaced.
     * @param name to tag the parameter
     * @param value of the message parameter
     * @return itself
     * @throws java.lang.IllegalStateException if a binary data has been added before.
     */
    public ServerResponseBuilder append(final String name, final String value) {
        if(mode == BuilderMode.BINARY) {
            throw new IllegalStateException("Response builder is in binary mode");
        }
        mode = BuilderMode.ASCII;
        // A repeated mnemonic is allowed, but it is logged. A changed value is logged at warn
        // level.
        if(mnemonics.containsKey(name)) {
            final String oldValue = mnemonics.get(name);
            if(oldValue.equals(value))
                log.info("Mnemonic {} replaced. No change in value.", name);
            else
                log.warn("Mnemonic {} replaced. Value changed from {} to {}.", name, oldValue, value);
        }
        mnemonics.put(name, value);
        return this;
    }

    /**
     * Append mnemonic without value.
     * @param name to tag the parameter
     * @return itself
     */
    public ServerResponseBuilder append(final String name) {
        // An empty value renders as the bare name, for example "FMB;".
        return append(name, "");
    }

    /**
     * Append message mnemonic and value.
     * @param name to tag the parameter
     * @param value of the message parameter
     * @return itself
     * @throws java.lang.IllegalStateException if a field is added in binary mode.
     */
    public ServerResponseBuilder append(String name, int value) {
        return append(name, Integer.toString(value));
    }

    /**
     * Append message mnemonic and value.
     * @param name to tag the parameter
     * @param value of the message parameter
     * @return itself
     * @throws java.lang.IllegalStateException if a field is added in binary mode.
     */
    public ServerResponseBuilder append(String name, long value) {
        return append(name, Long.toString(value));
    }

    /**
     * Append all message mnemonics and values.
     * @param mnemonics map of mnemonic names to values
     * @return itself
     */
    public ServerResponseBuilder append(Map<String, String> mnemonics) {
        // Overwrites existing keys without logging and leaves the builder mode unchanged.
        this.mnemonics.putAll(mnemonics);
        return this;
    }

    public boolean containsMnemonic(String name) {
        return mnemonics.containsKey(name);
    }

    /**
     * Append binary data to internal <code>java.io.ByteArrayOutputStream</code>.
     * @param b the bytes to append
     * @return itself
     * @throws java.lang.IllegalStateException if binary data is added in ASCII mode.
     * @see java.io.ByteArrayOutputStream#write(byte[])
     */
    public ServerResponseBuilder append(byte[] b) {
        if(mode == BuilderMode.ASCII) {
            throw new IllegalStateException("Response builder is in ASCII mode");
        }
        mode = BuilderMode.BINARY;
        try {
            binaryData.write(b);
            return this;
        } catch (IOException e) {
            // as of now this should never happen
            throw new IllegalStateException(e);
        }
    }

    public BuilderMode getMode() {
        return mode;
    }

    public void setProperty(final String key, Object value){
        properties.put(key, value);
    }

    public Object getProperty(final String key) {
        return properties.get(key);
    }

    public void setProcessingError(){
        this.processingError = true;
    }

    public boolean isProcessingError() {
        return processingError;
    }

    /**
     * Renders name, value and ";" for each mnemonic, for example {FDB=2, PSA=1} gives
     * "PSA1;FDB2;". This is the exact text that build() checksums.
     */
    @Override
    public String toString() {
        List<String> mKeys = new ArrayList<>();
        mKeys.addAll(mnemonics.keySet());
        // Listed mnemonics come first in their fixed order. All others compare equal, so the
        // stable sort keeps them in the key set's iteration order, which a HashMap does not
        // define.
        Collections.sort(mKeys, MNEMONIC_ORDER_COMPARATOR);
        StringBuilder result = new StringBuilder();
        for (String key : mKeys) {
            result.append(key).append(mnemonics.get(key)).append(";");
        }
        return result.toString();
    }

    /**
     * Build server response.
     * @return the binary response, or the text response with appended CRC
     */
    public ServerResponse build() {
        // In BINARY mode the bytes go out unchanged, with no checksum.
        if(mode == BuilderMode.BINARY) {
            String description = String.format("Binary data %d bytes long.", binaryData.toByteArray().length);
            return new ServerResponse(binaryData.toByteArray(), properties, description);
        }
        // EMPTY mode also takes this path and yields just "CRC" plus the checksum of zero bytes.
        final String messageString = this.toString();
        final byte[] messageBytes = messageString.getBytes(charset);
        // The 7 extra bytes leave room for the "CRC" tag and the checksum text. The stream grows
        // if the checksum is longer.
        try (final ByteArrayOutputStream out = new ByteArrayOutputStream(messageBytes.length + 7);) {
            // The checksum covers only the mnemonic text, not the "CRC" tag that follows it.
            final String crc = Crc16.calculateCrcString(messageBytes);
            out.write(messageBytes);
            out.write("CRC".getBytes(charset));
            out.write(crc.getBytes(charset));
            final String description = messageString + "CRC" + crc;
            return new ServerResponse(out.toByteArray(), charset, properties, description);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Helper class for sorting the mnemonics.
     */
    private static class MnemonicOrderComparator implements Comparator<java.lang.String> {
        private static final String[] IMPORTANT_ORDER = {"PSA", "FMB", "FDB", "FXB", "FMS", "FDS", "FXS"};

        @Override
        public int compare(String o1, String o2) {
            int o1Index = adaptIndexOfResult(ArrayUtils.indexOf(IMPORTANT_ORDER, o1));
            int o2Index = adaptIndexOfResult(ArrayUtils.indexOf(IMPORTANT_ORDER, o2));
            // Indexes are 0 to 6 or Integer.MAX_VALUE, so the difference cannot overflow.
            return o1Index - o2Index;
        }

        private int adaptIndexOfResult(int result) {
            // An unlisted name ranks after every listed one.
            if (result == -1) {
                return Integer.MAX_VALUE;
            }
            return result;
        }

    }
}
