/*
 * Adds a number of uses to the usage count of the rule that matches the card key and type name in
 * the caller's zone. It replies with the rule's updated bonus details.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;

import java.time.ZoneId;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BonIdRtrIdRecordUsage implements RealTimeRequest {

	@Autowired
	private BonIdRuleRepository bonusRuleRepo;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_BONUS_ID_CARD_RECORD_USAGE;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		BonIdRequestDto bonusRequest = ctx.getLocalObject("BID", BonIdRequestDto.class);
		// Without a "used" value one use is counted; for example, a count of 3 with used 2 becomes
		// 5.
		Integer numberOfUsage = ctx.getLocalIntegerO("used").orElse(1);

		Pdm pdm = ctx.findPdmEntity();

		ZoneId pdmTimeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());

		return bonusRuleRepo
				.findByKeyAndTypeZoneAndTypeName(StringUtils.upperCase(bonusRequest.getKey()), pdm.getZone(),
						bonusRequest.getType())
				.map(b -> {
					// Only the loaded entity is changed here, with no explicit save call.
					b.setUsedTimes(b.getUsedTimes() + numberOfUsage);
					
					return Map.<String, Object>of("bonus", BonIdBonusInfoDtoPdm.fromEntity(b, pdmTimeZone));
				})
				.orElse(Map.of());
	}
}
