/*
 * Marks a disposable bonus code as used when a PDM reports it. The code comes from the global
 * context, and the payment from this message. Both go to the service's consume. A message without
 * a payment is rejected with a parameter error naming BET. On success the response is empty.
 */
package de.melnoto.pcon.features.bonus.disposable;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestParameterException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BonDisRtrUsed implements RealTimeRequest {

  @Autowired
  private BonDisService disposableBonusService;

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.RTB_BONUS_DISPOSABLE_USED;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    
    var spc = ctx.global().getSpc();
    // Without a payment in this message the service call would fail and roll back the whole message.
    if (ctx.findPayment() == null) {
      throw RealTimeRequestParameterException.ofValueIsNotAvailable("BET");
    }
    disposableBonusService.consume(spc, ctx.findPayment());
    
    // Nothing to report back; the request only records use.
    return Map.of();
  }
}
