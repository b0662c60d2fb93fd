/*
 * Answers the real-time offer request for this bonus by looking up the rule for the card in the
 * PDM's zone and returning the matching tariff's 1-based position under the key "TID".
 */
package de.melnoto.pcon.features.bonus.multi_tariff_3;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * {@link RealTimeRequest} for offering tariff for dedicated PSN.
 */
@Component
class BonMt3RtrOffer implements RealTimeRequest {

  @Autowired
  private BonMt3Service bonusService;

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.RTB_MULTI_TARIFF_1_OFFER_PSN;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    // The result is above 0 on a match, 0 when there is no rule, and -1 when the PDM has no zone
    // or lacks the tariff.
    int tariffBonusIndex = bonusService.findTariffIndex(ctx.global().getPan(), ctx.findPdmEntity());
    final Map<String, Object> result = new HashedMap<>();
    // Both 0 and -1 yield an empty map, so "TID" is present only when a match was found.
    if (tariffBonusIndex > 0) {
      result.put("TID", tariffBonusIndex);
    }
    return result;
  }

}
