/*
 * Registers the ID card bonus as real-time request number 2. It reads the request DTO stored in
 * the context under "BID" and returns the service's mnemonic map for the context's PDM.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BonCardIdRtrIdCard implements RealTimeRequest {
	@Autowired
	private BonCardIdService bonusService;

	@Override
	public int getId() {
		return 2;
	}

	@Override
	public String getDescription() {
		return "Health card bonus";
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		BonCardIdRequestDto bonusRequest = ctx.getLocalObject("BID", BonCardIdRequestDto.class);
		return bonusService.findBonusForPdm(ctx.findPdmEntity(), bonusRequest, ctx.getMonetaryScale());
	}
}
