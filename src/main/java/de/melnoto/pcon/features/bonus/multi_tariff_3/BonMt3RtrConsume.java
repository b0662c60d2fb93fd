package de.melnoto.pcon.features.bonus.multi_tariff_3;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * <p>
 * {@link RealTimeRequest} for consumption of multi tariff 1 bonus -- simply empty... everything
 * done in offer/accept part.
 */
@Component
class BonMt3RtrConsume implements RealTimeRequest {

  @Override
  public RealTimeRequestId req() {
    // Answers the RTB_MULTI_TARIFF_1_USED_PSN request id.
    return RealTimeRequestId.RTB_MULTI_TARIFF_1_USED_PSN;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    // Nothing to record on consumption. An empty map means no result values.
    return Map.of();
  }

}
