/*
 * Answers the counting-list real-time request with every counter of the requesting Pdm entity's
 * zone and its value for today, in the compact name/max/val form. When that entity has no zone, it
 * returns an error-code map instead.
 */
package de.melnoto.pcon.features.bonus.counter1;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BonCounter1RtrList implements RealTimeRequest {

    @Autowired
    private BonCounter1Service bonusService;

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RTB_COUNTING_LIST;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        Pdm pdm = ctx.findPdmEntity();
        if (pdm.getZone() == null) {
            return Map.of("ERC", 5);
        }
        // Rules with no usage row for today come back from the service with value 0, so every rule
        // of the zone appears in the list.
        List<BonCounter1DaoPdmCounter> couters = bonusService.listCountersToday(pdm.getZone()).stream().map(BonCounter1DaoPdmCounter::new).collect(Collectors.toList());
        return Map.of("counters", couters);
    }

}
