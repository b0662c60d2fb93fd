package de.melnoto.pcon.features.bonus.multi_tariff_1;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Handles the multi-tariff-1 used-LPN request. The context is ignored and nothing is stored.
 */
@Component
@SuppressWarnings("java:S1172") // real-time-requests have a specific method signature, dismiss unused method arguments
class BonMt1RtrConsume implements RealTimeRequest {

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RTB_MULTI_TARIFF_1_USED_LPN;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        // don't care for consume feedback
        return Map.of();
    }
    
}
