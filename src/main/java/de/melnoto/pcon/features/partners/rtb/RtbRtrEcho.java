/*
 * Answers the RTB_ECHO real-time request by returning the caller's "message" local value together
 * with the server's current time, formatted by OffsetDateTime.toString as ISO-8601 text with
 * offset.
 */
package de.melnoto.pcon.features.partners.rtb;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.time.OffsetDateTime;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
class RtbRtrEcho implements RealTimeRequest {
    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RTB_ECHO;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        var message = ctx.getLocalObject("message", Object.class);

        // Map.of rejects null values, so a request without a message fails with
        // NullPointerException instead of echoing null.
        return Map.of(
                "message",
                message,
                "time",
                OffsetDateTime.now().toString());
    }
}
