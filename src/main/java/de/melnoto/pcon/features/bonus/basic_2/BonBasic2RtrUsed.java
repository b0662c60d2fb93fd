package de.melnoto.pcon.features.bonus.basic_2;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestParameterException;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BonBasic2RtrUsed implements RealTimeRequest {

	@Autowired
	private BonBasic2Service individualBonsuService;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_BASIC2_USED_LPN;
	}

	public String getDescription() {
		return "LPN Individual bonus, consume";
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		// Records a bonus on the payment whenever the PDM's zone has an enabled bonus, without
		// checking availability again. The reply is always empty.
		// Without a payment in this message the service call would fail and roll back the whole message.
		if (ctx.findPayment() == null) {
			throw RealTimeRequestParameterException.ofValueIsNotAvailable("BET");
		}
		individualBonsuService.recordLpnIndividualPeriod(ctx.findPayment());
		return Map.of();
	}

}
