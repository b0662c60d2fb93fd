/*
 * Logback pattern converter that outputs PdmThreadLocalMarker.instance().getId() for every event,
 * ignoring the event's own data.
 */
package de.melnoto.pcon.core.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class PdmNameConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent event) {
        return PdmThreadLocalMarker.instance().getId();
    }
}
