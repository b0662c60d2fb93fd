/*
 * Answers the real-time request for a license-plate bonus offer. It asks the service whether the
 * sending PDM's zone has an enabled bonus the plate has not used lately, and returns that bonus's
 * duration and price as reply keys.
 */
package de.melnoto.pcon.features.bonus.basic_2;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BonBasic2RtrOffer implements RealTimeRequest {

	private static final Logger log = LoggerFactory.getLogger(BonBasic2RtrOffer.class);

	@Autowired
	private BonBasic2Service individualBonsuService;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_BASIC2_OFFER_LPN;
	}

	public String getDescription() {
		return "LPN Individual bonus, provide";
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		var result = new HashMap<String, Object>();

		var lcn = ctx.getLicensePlate();
		// A blank plate yields an empty reply, the same as when no bonus is available.
		if (StringUtils.isBlank(lcn)) {
			log.error("Bonus cannot be provided because license plate number is not unknown.");
			return result;
		}

		individualBonsuService.findBonusValue(ctx.findPdmEntity(), lcn).ifPresent(bc -> {
			if (!bc.getDuration().isZero()) {
				result.put("BOT", bc.getDuration().toMinutes());
			}
			if (BigDecimal.ZERO.compareTo(bc.getPrice()) != 0) {
				// The price is sent in minor units: for example, 1.50 with monetary scale 2
				// becomes 150. A zero price or a zero duration leaves its key out.
				result.put("BOA", bc.getPrice().scaleByPowerOfTen(ctx.getMonetaryScale()));
			}
		});

		return result;
	}

}
