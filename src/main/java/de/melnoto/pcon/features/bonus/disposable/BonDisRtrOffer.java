/*
 * Answers a real-time request asking what a disposable bonus code would give. It reads the code
 * from the local SPC value and asks the service for an offer in the PDM's zone. The result holds
 * only the parts the rule has: free minutes as BOT, discount in minor units as BOA, and tariff
 * index as TID. No matching bonus gives an empty map.
 */
package de.melnoto.pcon.features.bonus.disposable;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.features.bonus.BonusUtils;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.map.HashedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BonDisRtrOffer implements RealTimeRequest {

  private static final Logger log = LoggerFactory.getLogger(BonDisRtrOffer.class);

  @Autowired
  private BonDisService bonusService;

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.RTB_BONUS_DISPOSABLE_OFFER;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {

    Pdm pdm = ctx.findPdmEntity();
    String spc = ctx.getLocalString("SPC");

    // Only logged; execution goes on and the service is called with a null zone.
    if (ctx.findPdmEntity().getZone() == null && log.isErrorEnabled()) {
      log.error("The {} doesn't belong to any zone; therefore it is not possible to check bonus.",
          LoggerUtils.log(pdm));
    }

    Optional<BonDisRuleEntity> bonusOpt = bonusService.offer(spc, pdm.getZone());

    Map<String, Object> result = new HashedMap<>();

    if (bonusOpt.isPresent()) {
      var b = bonusOpt.get();

      // A missing or zero duration is left out rather than sent as 0. 90 minutes gives BOT=90.
      if (b.getDuration() != null && !b.getDuration().isZero()) {
        result.put("BOT", (int) b.getDuration().toMinutes());
      }

      // compareTo rather than equals, so 0.00 also counts as zero.
      if (b.getDiscount() != null && b.getDiscount().compareTo(BigDecimal.ZERO) != 0) {
        // Stays a BigDecimal. With monetary scale 2, a discount of 2.50 is sent as 250.
        result.put("BOA", b.getDiscount().scaleByPowerOfTen(ctx.getMonetaryScale()));
      }

      if (b.getTariff() != null) {
        // The rule stores a tariff name; the PDM needs its index, looked up in the PDM's tariffs.
        Integer tariffIndex = BonusUtils.findTariffIndexByTariffName(b.getTariff(), pdm);
        result.put("TID", tariffIndex);
      }
    }

    return result;
  }
}
