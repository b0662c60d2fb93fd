/*
 * Answers the real-time request that offers a multi-tariff-1 bonus. The context's license plate
 * and PDM are passed to BonMt1Service, and a positive tariff index is returned under the key TID.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_1;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("java:S1172") // real-time-requests have a specific method signature, dismiss unused method arguments
class BonMt1RtrOffer implements RealTimeRequest {

    @Autowired private BonMt1Service bonusService;

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RTB_MULTI_TARIFF_1_OFFER_LPN;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        int tariffBonusIndex = bonusService.findTariffIndex(ctx.getLicensePlate(), ctx.findPdmEntity());
        HashedMap<String, Object> result = new HashedMap<>();
        // Only positive indexes are returned, so the -1 for a PDM without a zone and the 0 for no
        // matching rule both yield an empty map.
        if (tariffBonusIndex > 0) {
            result.put("TID", tariffBonusIndex);
        }
        return result;
    }
    
}
