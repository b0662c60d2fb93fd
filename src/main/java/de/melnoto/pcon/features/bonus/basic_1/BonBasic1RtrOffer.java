/*
 * Answers the real-time request RTB_BASIC1_OFFER_LPN by asking BonBasic1Service for a bonus value
 * for the request's pdm and license plate, and returns that value as a map of named entries.
 */
package de.melnoto.pcon.features.bonus.basic_1;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Offers basic bonus by LPN.
 */
@Component
class BonBasic1RtrOffer implements RealTimeRequest {

	private static final Logger log = LoggerFactory.getLogger(
			BonBasic1RtrOffer.class);

	@Autowired
	private BonBasic1Service bonusService;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_BASIC1_OFFER_LPN;
	}

	public String getDescription() {
		return "LPN basic bonus 1, provide";
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		var result = new HashedMap<String, Object>();
		String lcn = ctx.getLicensePlate();
		// A blank plate ends the request with an empty map, which is also the result when no bonus
		// value is found.
		if (StringUtils.isBlank(lcn)) {
			log.error("Bonus cannot be provided because license plate number "
					+ "is unknown.");
			return result;
		}
		bonusService.findBonusValue(ctx.findPdmEntity(), lcn)
				.ifPresent(bc -> {
					// Each entry is added only when non-zero; compareTo ignores scale, so a price
					// of 0.00 is left out too.
					if (!bc.getDuration().isZero()) {
						result.put("BOT", bc.getDuration().toMinutes());
					}
					if (BigDecimal.ZERO.compareTo(bc.getPrice()) != 0) {
						// The price is shifted by the monetary scale, e.g. 1.50 with scale 2
						// becomes 150.
						result.put("BOA", bc.getPrice()
								.scaleByPowerOfTen(ctx.getMonetaryScale()));
					}
				});
		return result;
	}
}
