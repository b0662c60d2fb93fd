/*
 * Registers a handler for the WES_USED real-time request that performs no work and returns an
 * empty immutable map for every context.
 */
package de.melnoto.pcon.features.partners.wes;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
class WesRtrUsed implements RealTimeRequest {
    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.WES_USED;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {        
        // Map.of() is immutable, so a caller that tries to add entries to this result gets an
        // exception.
        return Map.of();
    }

}
