/*
 * Jackson 3 serializer that writes a LocalDateTime as one JSON string formatted with
 * DateTimeFormats.COMPACT_MINUTES.
 */
package de.melnoto.pcon.core.pdm.msg.json.conv;

import de.melnoto.pcontrol.utils.DateTimeFormats;

import java.time.LocalDateTime;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * Writes a LocalDateTime in the DateTimeFormats.COMPACT_MINUTES layout, e.g. 240131T0945.
 */
public class CompactDateTimeMinuteSerializer extends StdSerializer<LocalDateTime> {

	/**
	 * StdSerializer needs the handled type, here LocalDateTime.
	 */
	public CompactDateTimeMinuteSerializer() {
		super(LocalDateTime.class);
	}

	@Override
	public void serialize(LocalDateTime value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
		// No offset or zone is written, so the reader has to know which zone the local time
		// belongs to.
		gen.writeString(value.format(DateTimeFormats.COMPACT_MINUTES));
	}
}
