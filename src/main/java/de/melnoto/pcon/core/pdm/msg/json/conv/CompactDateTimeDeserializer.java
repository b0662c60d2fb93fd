/*
 * Turns a JSON string into a LocalDateTime using the DateTimeFormats.COMPACT_SECONDS pattern, for
 * fields that name this class in @JsonDeserialize. A value that doesn't match is logged and
 * becomes null rather than failing the whole message.
 */
package de.melnoto.pcon.core.pdm.msg.json.conv;

import de.melnoto.pcontrol.utils.DateTimeFormats;

import java.time.DateTimeException;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class CompactDateTimeDeserializer extends StdDeserializer<LocalDateTime> {

	private static final Logger logger = LoggerFactory.getLogger(CompactDateTimeDeserializer.class);

	public CompactDateTimeDeserializer() {
		super(LocalDateTime.class);
	}

	/**
	 * Lets the deserializer be registered for another handled type.
	 */
	public CompactDateTimeDeserializer(Class<?> clazz) {
		super(clazz);
	}

	@Override
	public LocalDateTime deserialize(JsonParser parser, DeserializationContext ctxt) throws JacksonException {
		String date = parser.getString();
		try {
			return LocalDateTime.parse(date, DateTimeFormats.COMPACT_SECONDS);
		} catch (DateTimeException e) {
			logger.error("Cannot parse report's date / time", e);
		}

		// Returning null leaves the target field empty, so readers of it must expect a missing
		// value.
		return null;
	}

}
