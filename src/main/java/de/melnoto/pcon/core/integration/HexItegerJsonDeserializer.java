/*
 * Jackson deserializer that reads a JSON value as text and parses it as a base-16 integer, so "1F"
 * becomes 31.
 */
package de.melnoto.pcon.core.integration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

class HexItegerJsonDeserializer extends StdDeserializer<Integer> {

    protected HexItegerJsonDeserializer() {
        super(Integer.class);
    }

    @Override
    public Integer deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.readValueAs(String.class);
        // Non-hex text, or a "0x" prefix, throws NumberFormatException.
        return Integer.parseInt(text, 16);
    }
}
