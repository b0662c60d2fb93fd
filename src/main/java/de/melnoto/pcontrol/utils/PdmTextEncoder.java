package de.melnoto.pcontrol.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains methods for encoding pdm text (dialog or opaque message)
 * sent via pdm messaging or get/set parameter responses.
 */
public final class PdmTextEncoder {

    private PdmTextEncoder() {
    }

    /**
     * Substitutes characters (\001,\003,%,;) NOT allowed by PDM-Protocol.<br/>
     * The substitution sequence is %hh. Starts with a &#39;%&#39;, followed by the
     * hexadecimal ASCII-value of the encoded character.
     */
    public static String encode(String text) {
        // Each escaped character grows from 1 to 3 chars, so 20% headroom covers a few escapes
        // without resizing. text must not be null.
        StringBuilder result = new StringBuilder((int)(text.length() * 1.2));
        char chars[] = text.toCharArray();
        for(int i=0; i<chars.length; i++) {
            final char c = chars[i];
            switch (c) {
                case '\001':
                    result.append("%01");
                    break;
                case '\003' :
                    result.append("%03");
                    break;
                // '%' itself must be escaped, otherwise literal text such as "%3B" would later
                // read as an escaped ';'.
                case '%':
                    result.append("%25");
                    break;
                case ';' :
                    result.append("%3B");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Encodes all String values of a given map.
     *
     * @see PdmTextEncoder#encode(String)
     */
    public static Map<String, Object> encodeMap(Map<String, Object> rsp) {
        // Only String values are encoded. Other values pass through unchanged, and the result is a
        // new HashMap.
        return rsp.entrySet().stream()
                .map(e -> {
                    Object value = e.getValue();
                    if(value instanceof String s) {
                        return Map.entry(e.getKey(), encode(s));
                    }
                    return e;
                })
                .collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
    }
}
