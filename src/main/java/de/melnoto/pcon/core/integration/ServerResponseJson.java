package de.melnoto.pcon.core.integration;

import de.melnoto.pcon.boot_app.ApplicationContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Server-side response to RHL message.
 *
 * This class is to be used by service-layer to construct response to RHL message. Entries are appended to {@code this}
 * instance and than a transformation to different representation format can be invoked on the object (text, JSON,
 * binary).
 */
@SuppressWarnings("SpellCheckingInspection")
public final class ServerResponseJson implements ServerResponse {
    private static final Logger log = LoggerFactory.getLogger(ServerResponseJson.class);

    private final ObjectNode root;
    private final Siemens95MessageUtils msgUtils;
    private final MnemonicOrderComparator mnemonicComparator;

    /**
     * Field initializers run before the constructor body, so this mapper is ready when the root
     * node is created below.
     */
    private final ObjectMapper objectMapper = ApplicationContextHolder.getBean(ObjectMapper.class);

    public ServerResponseJson() {
        msgUtils = ApplicationContextHolder.getBean(Siemens95MessageUtils.class);
        this.mnemonicComparator = new MnemonicOrderComparator();
        this.root = objectMapper.createObjectNode();
    }

    /**
     * @see #append(String, Object)
     */
    public void append(String name) {
        // A mnemonic without a value is stored with an empty string.
        append(name, "");
    }

    /**
     * Adds the mnemonic or replaces an existing one; a {@code null} value is stored as an empty string.
     */
    public void append(String name, @Nullable Object value) {
        // Appending the same name twice keeps only the last value; the earlier one is logged as a
        // warning.
        Object val = value != null ? value : "";
        JsonNode oldValue = root.get(name);

        if (oldValue != null) {
            // The old value is passed as a supplier, so it is converted to text only if the
            // warning is actually logged.
            log.atWarn()
                    .setMessage("Mnemonic {} replaced. Value changed from {} to {}.")
                    .addArgument(name)
                    .addArgument(oldValue::asString)
                    .addArgument(val)
                    .log();
        }

        root.set(name, objectMapper.valueToTree(val));
    }

    @Override
    public String toString() {
        return root.toString();
    }

    /**
     * Transform this {@link ServerResponseJson} message to PDM 7 text message (textual representation with
     * mnemonics).
     *
     * @return PDM 7 text message (mnemonic list).
     * @see Siemens95MessageUtils#mapToMnemonic(Map.Entry)
     */
    public String toTextPdm7() {
        // Output order comes from the mnemonic comparator, not from append order. Every entry,
        // including the last, is followed by ";", so an empty response yields just ";".
        return root.properties().stream()
                .sorted((a, b) -> mnemonicComparator.compare(a.getKey(), b.getKey()))
                .map(msgUtils::mapToMnemonic)
                .collect(Collectors.joining(";", "", ";"));
    }

    /**
     * Transform this {@link ServerResponseJson} message to PDM 5 text message (textual representation with
     * mnemonics).
     *
     * @return PDM 5 text message (mnemonic list).
     * @see Siemens95MessageUtils#mapToMnemonic(Map.Entry)
     */
    public String toTextPdm5() {
        return root.properties().stream()
                .sorted((a, b) -> mnemonicComparator.compare(a.getKey(), b.getKey()))
                .map(msgUtils::mapToMnemonic)
                .collect(Collectors.joining(";", "", ";"));
    }

    /*
     * Methods to support transformation to JSON.
     */

    /**
     * @return JSON representation of this object.
     */
    public ObjectNode toJsonNode() {
        // Returns the live node, so changes made by the caller change this response too.
        return root;
    }

    /**
     * Encode a RHL message to binary format for transfer over TCP and UDP. The message is appended by "CRC" and a
     * 16-bit CRC metric and optionally surrounded by the 0x01 and 0x03 frame markers.
     *
     * @param textMessage message.
     * @param addFrameMarkers whether to surround the message with the 0x01 and 0x03 frame markers.
     * @return Binary message ready for transfer.
     */
    public static byte[] makeBinaryMessage(String textMessage, boolean addFrameMarkers) {
        // The CRC covers only the encoded message text, not the frame markers or the "CRC" tag.
        byte[] msgBytes = textMessage.getBytes(IntegrationConsts.PDM_MESSAGE_CHARSET);

        Crc16Calculator crcCalculator = new Crc16Calculator();
        crcCalculator.addBytes(msgBytes);
        int crc = crcCalculator.getCrc();

        try {
            var bytes = new ByteArrayOutputStream();

            // Byte layout is 0x01, message, "CRC", CRC as text, 0x03. The markers are both present
            // or both absent.
            if (addFrameMarkers) {
                bytes.write(0x01);
            }
            bytes.write(msgBytes);
            bytes.write("CRC".getBytes(IntegrationConsts.PDM_MESSAGE_CHARSET));
            bytes.write(Crc16Calculator.numberCrcToString(crc).getBytes(IntegrationConsts.PDM_MESSAGE_CHARSET));
            if (addFrameMarkers) {
                bytes.write(0x03);
            }

            return bytes.toByteArray();

        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write; the catch exists only because
            // write(byte[]) declares IOException.
            throw new UncheckedIOException(e);
        }
    }

}
