package de.melnoto.pcon.core.integration;

import de.melnoto.pcon.boot_app.ApplicationContextHolder;
import de.melnoto.pcon.config.mvc.PdmObjectMapperWrapper;

import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.DecimalNode;
import tools.jackson.databind.node.LongNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.StringNode;

import static de.melnoto.pcon.core.integration.IntegrationConsts.PDM_MESSAGE_CHARSET;
import static org.apache.commons.lang3.StringUtils.split;
import static org.apache.commons.lang3.StringUtils.substring;

/**
 * Transforms Siemens format V95 messages (as received via MQTT and TCP)
 * into JSON representation.
 */
@Component
class Siemens95MessageUtils {

    /**
     * Used only to log the raw message text when parsing fails.
     */
    private static final Logger log = LoggerFactory.getLogger(Siemens95MessageUtils.class);

    /**
     * Encoded with the same charset as the payload, so the byte search matches how the PDM wrote
     * the marker.
     */
    private static final byte[] CRC_MARKER = ";CRC".getBytes(PDM_MESSAGE_CHARSET);

    public static final String CRC_VALIDITY_KEY_NAME = "validCrc";


    private final ObjectMapper pdmObjectMapper
            = ApplicationContextHolder.getBean(PdmObjectMapperWrapper.class).unwrap();


    /**
     * Splits off the ";CRC" part, optionally checks it, and maps the mnemonics to a JSON object.
     * The object gets an extra "validCrc" flag, which is always true when verifyCrc is false.
     */
    public MultiContentSiemens95Message transformSiemens95ToJson(byte[] payload, boolean verifyCrc) {

        // extract and verify crc value
        final var crcStart = indexOf(payload, CRC_MARKER);

        // A missing CRC is an error only when verification is requested; otherwise the whole
        // payload is treated as message data.
        if (verifyCrc && (crcStart == -1)) {
            String msg = new String(payload, PDM_MESSAGE_CHARSET);
            throw new PdmMessageProcessingException("Message from PDM does not contain CRC part: '" + msg + "'");
        }

        // The ';' before "CRC" stays in the checked bytes. For "CCI000050;CRC000B", crcStart is 9
        // and the CRC covers the 10 bytes "CCI000050;".
        int endOfMessage = (crcStart == -1) ? payload.length : crcStart + 1;
        byte [] msgBytes = Arrays.copyOf(payload, endOfMessage);

        boolean validCrc = true;
        // without a CRC part there is no CRC value to extract
        String crcString = (crcStart == -1)
                ? ""
                : crcText(payload, crcStart + CRC_MARKER.length);
        // The CRC is computed over the bytes before the marker plus the ';', never over the CRC
        // text itself.
        if (verifyCrc) {
            validCrc = verifyCrc(msgBytes, crcString);
        }

        // create string from payload
        final var msgStr = new String(msgBytes, PDM_MESSAGE_CHARSET);

        // The trailing ';' produces no empty mnemonic, because split drops empty tokens.
        try {
            // transform message mnemonics
            Map<String, Object> mappedContent = mapMnemonics(msgStr);
            ObjectNode jsonNode = pdmObjectMapper.valueToTree(mappedContent);
            // add crc status to the JSON
            jsonNode.put(CRC_VALIDITY_KEY_NAME, validCrc);
            return new MultiContentSiemens95Message(msgStr, crcString, jsonNode);
        } catch (UncheckedIOException e) {
            // much information is lost here, print raw content ...
            log.info(">>> [ <unknown> ] {}", msgStr);
            throw new PdmMessageProcessingException("Cannot parse message", e);
        }
    }

    private static String crcText(byte[] payload, int start) {
        if (payload.length - start < 4) {
            String msg = new String(payload, PDM_MESSAGE_CHARSET);
            log.info(">>> [ <unknown> ] {}", msg);
            throw new PdmMessageProcessingException("Message from PDM has incomplete CRC part: '" + msg + "'");
        }
        return new String(payload, start, 4, PDM_MESSAGE_CHARSET);
    }

    private boolean verifyCrc(byte[] msgBytes, String expectedCrcStr) {
        Crc16Calculator crc16 = new Crc16Calculator();
        crc16.addBytes(msgBytes);
        int calculatedCrc = crc16.getCrc();
        int expectedCrc = Crc16Calculator.stringCrcToNumer(expectedCrcStr);
        return calculatedCrc == expectedCrc;
    }

    /**
     * Keys keep message order. A repeated key overwrites the earlier value but keeps the first
     * key's position.
     */
    private Map<String, Object> mapMnemonics(String payload) {

        Map<String, Object> mnemonicMap = new LinkedHashMap<>();

        // The string wth the content is formatted like this (example)
        // CCI000050;SRN0003149;SAR000700;SAO000129;SAB00;TIM000000039;CRC000B
        // split into mnemonic strings
        var msgData = split(payload, ";");

        for (String s : msgData) {
            // Keys are upper-cased so the set lookups below ignore case. A token shorter than 3
            // characters becomes a short key with an empty value.
            String key = substring(s, 0, 3).toUpperCase();
            String val = substring(s, 3);

            JsonNode v = narrowMnemonicValue(key, val);
            if(v != null) {
                mnemonicMap.put(key, v);
            }
        }

        return mnemonicMap;
    }

    /**
     * <p>Narrows down the value of the mnemonic. For most case the string
     * representation is fine, but for some known integer mnemonics and
     * mnemonics containing (almost) valid JSON the value ist transformed
     * into the corresponding JSON representation. In all cases the value is
     * URL decoded.</p>
     * <p>Raises {@link PdmMessageProcessingException} in case of unexpected
     * exceptions</p>
     *
     * @param key   mnemonic key as string, e. g. <code>"RTC"</code>
     * @param value corresponding value of mnemonic, URL encoded
     * @return value from mnemonic key-value pair, narrowed and
     * decoded as <code>JsonNode</code>
     */
    private @Nullable JsonNode narrowMnemonicValue(String key, String value) {
        // Order matters. Text keys win over the number pattern, so TIM000000039 stays "000000039".
        // Hex keys are read before the decimal pattern.
        try {

            // skip empty CCH mnemonic in multi-content message
            if ("CCH".equals(key) && StringUtils.isBlank(value)) {
                // Returning null makes mapMnemonics leave the key out entirely.
                return null;
            }

            // URL-decode the value
            String val = URLDecoder.decode(value, PDM_MESSAGE_CHARSET);

            // always use string as value for mnemonic of known textual
            // content
            if(KEYS_TEXT.contains(key)) {
                // Leading zeros are kept, so the value round-trips unchanged.
                return StringNode.valueOf(val);
            }

            // always use integer (from hex) as value for mnemonic of known
            // hex content, this case requires an exception if not a hex number
            if(KEYS_HEX_NUMBER.contains(key)) {
                // Parsed as base 16, so FSA1F gives 31. A non-hex value throws and is wrapped
                // below.
                return LongNode.valueOf(Long.parseLong(val, 16));
            }

            if(PAT_JSON_NUMBER.matcher(val).matches()) {
                // Leading zeros are lost here, so CCI000050 becomes 50; 12.5 stays a decimal.
                return val.contains(".") ? DecimalNode.valueOf(new BigDecimal(val)) : LongNode.valueOf(Long.parseLong(val));
            }

            // try to read object from some kind of JSON string
            if (PAT_JSON_OBJECT.matcher(val).matches() ||
                    PAT_JSON_ARRAY.matcher(val).matches() ||
                    PAT_BOOLEAN.matcher(val).matches() ||
                    PAT_NULL.matcher(val).matches()
            ) {
                return parseFromJson(key, val);
            }

            // in all other cases the decode string is filed in
            return StringNode.valueOf(val);

        } catch(Exception e) {
            // Every failure, including decode and number errors, surfaces as
            // PdmMessageProcessingException with the key and the raw value.
            throw new PdmMessageProcessingException(
                    "Cannot narrow down value of mnemonic '" + key + "', with value '" + value + "'.", e
            );
        }
    }

    private JsonNode parseFromJson(String key, String val) {
        try {
            return pdmObjectMapper.readValue(val, JsonNode.class);
        } catch (JacksonException e) {
            throw new IllegalStateException(
                    "Cannot parse value of mnemonic '" + key + "', value '" + val + "'", e
            );
        }
    }

    /**
     * <p>Provides first index of target in array or <code>-1</code> if
     * not found.</p>
     *
     * @param array  some array
     * @param target target array to search for
     * @return first index of target in array or <code>-1</code> if
     * not found
     */
    private static int indexOf(byte[] array, byte[] target) {
        // An empty target or a too-short array never matches.
        if (target.length == 0 || array.length < target.length) {
            return -1;
        }

        // Returns the first match, so only the first ";CRC" counts as the CRC start.
        for (int i = 0; i <= array.length - target.length; i++) {
            boolean found = true;
            for (int j = 0; j < target.length; j++) {
                if (array[i + j] != target[j]) {
                    found = false;
                    break;
                }
            }
            if (found) return i;
        }
        return -1;
    }

    // matcher for extracting information from key and values of the decoded
    // message

    /**
     * Set of mnemonic keys who's values are represented in hex (although not
     * always explicitly stated in the documentation). The content of these
     * mnemonics is map into decimal number.
     */
    private static final Set<String> KEYS_HEX_NUMBER = Set.of("FSA", "FSI", "AFB", "IPN", "PRT", "WIW", "SKE");

    /**
     * Mnemonics having text values, that is numeric values may appear but should
     * be interpreted as text
     */
    private static final Set<String> KEYS_TEXT = Set.of(new String[]
            {"DAT","TIM","PED","PET","OPI","OSM","FMD","FDD","FXD","ANF","VZR","TAR","VEM","VEP","VEH"});

    private static final Function<Object, String> MF_FIVE_DIGIT_DECIMAL_NUMBER = v -> String.format("%05d", v);

    /**
     * Only PSA is padded, and non-hex keys with a formatter skip the node-type switch. For
     * example, 42 becomes "00042".
     */
    private static final Map<String, Function<Object, String>> MNEMONIC_FORMATTER = Map.of(
            "PSA", MF_FIVE_DIGIT_DECIMAL_NUMBER
    );

    private static final Pattern PAT_JSON_NUMBER = Pattern.compile("^\\d+\\.?\\d*$");
    private static final Pattern PAT_JSON_OBJECT = Pattern.compile("^\\{.*\\}$");
    private static final Pattern PAT_JSON_ARRAY = Pattern.compile("^\\[.*\\]$");
    private static final Pattern PAT_BOOLEAN =  Pattern.compile("^(true|false)$");

    private static final Pattern PAT_NULL =  Pattern.compile("^null$");


    /**
     * Maps JSON taken from MQTT message part to mnemonic represented as String. The JSON tree represents MQTT message
     * part as a single JSON object from that tree the key-value pairs must be taken and transformed back into
     * the mnemonic representation. The value can be a single value, an array, a hash or an object.
     * <br>Used to transform a JSON response taken from REST call to mnemonic binary form, which then must be send to PDM via TCP.
     * @param entry key-value entry from the JSON object tree representing mnemonic to map
     * @return mnemonic represented by given entry in the original format
     */
    public String mapToMnemonic(Map.Entry<String, JsonNode> entry) {
        final var name = entry.getKey();

        final var valueNode = entry.getValue();
        final var value = KEYS_HEX_NUMBER.contains(name)
                ? (valueNode.isNumber() ? Long.toHexString(valueNode.asLong()).toUpperCase() : valueNode.asString())
                : MNEMONIC_FORMATTER.containsKey(name)
                    ? MNEMONIC_FORMATTER.get(name).apply(valueNode.asInt())
                    : switch (valueNode.getNodeType()) {
                        // Written as the literal text null, which the parsing side reads back as
                        // JSON null.
                        case NULL -> "null";
                        // Arrays and objects are written as JSON text, then ';' and '%' are
                        // escaped so they cannot split or corrupt the mnemonic list.
                        case ARRAY, OBJECT -> minimalUrlEncoder(jsonNodeToMnemonicValue(valueNode));
                        case STRING -> minimalUrlEncoder(valueNode.asString());
                        // Numbers and booleans go out as plain text without encoding.
                        default -> valueNode.asString();
                    };

        return name + value;
    }

    private String jsonNodeToMnemonicValue(JsonNode node) {
        String result = null;
        try {
            result = pdmObjectMapper.writeValueAsString(node);
        } catch (JacksonException e) {
            // A serialization failure does not propagate. The error text becomes the mnemonic
            // value.
            result = "JSON error: " + e.getMessage();
        }
        return result;
    }

    /**
     * URL-encodes minimal set of invalid characters in strings intended to be send to PDM. The set consists of:
     * <ul>
     * <li><code>%</code> (percentage)</li>
     * <li><code>;</code> semicolon (used to separate mnemonics)</li>
     * <li>characters <code>0x01</code> (start of text)</li>
     * <li>characters <code>0x03</code> (end of text)</li>
     * </ul>
     *
     * @param text string possibly containing the characters
     * @return the string with characters above replaced by sequences encoding the character
     * in hexadecimal form in the format <code>%XX</code>.
     */
    public static String minimalUrlEncoder(String text) {

        // When nothing needs escaping, the same string instance is returned.
        if(siemens95SafeText(text)) {
            return text;
        }

        var result = new StringBuilder((int)(1.2 * text.length()));
        var chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            var encoded = switch(c) {
                case '%' -> "%25";
                case ';' -> "%3B";
                // %02d prints the decimal code. For 1 and 3 this gives the same digits as hex, so
                // the results are "%01" and "%03".
                case 0x01, 0x03 -> String.format("%%%02d", (int) c);
                default -> c;
            };
            result.append(encoded);
        }
        return result.toString();
    }

    /**
     * Must test exactly the characters minimalUrlEncoder escapes; otherwise the fast path would
     * skip needed encoding.
     */
    public static boolean siemens95SafeText(String text) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '%' || c == ';' || c == 0x01 || c == 3) {
                return false;
            }
        }
        return true;
    }

}
