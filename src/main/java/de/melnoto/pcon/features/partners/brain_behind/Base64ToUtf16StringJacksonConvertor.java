package de.melnoto.pcon.features.partners.brain_behind;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import tools.jackson.databind.util.StdConverter;

/**
 * Decodes a Base64 text field into the UTF-16 text it carries; a byte order mark sets the byte order.
 */
class Base64ToUtf16StringJacksonConvertor extends StdConverter<String, String> {
    @Override
    public String convert(String value) {
        return value == null ? null : new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_16);
    }
}
