/*
 * Answers a real-time request for one card key and type name in the caller's zone with the tariff
 * index and bonus details of the matching rule. Before the rule is returned, the type's usage
 * reset is applied when due, so the reply never shows counts from before a reset.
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
class BonIdRtrIdFindOne implements RealTimeRequest {

	@Autowired
	private BonIdRuleRepository bonusRuleRepo;
	@Autowired
	private BonIdService bonusService;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_ID_CARD_NUMBER;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		BonIdRequestDto bonusRequest = ctx.getLocalObject("BID", BonIdRequestDto.class);
		Pdm pdm = ctx.findPdmEntity();

		return bonusRuleRepo
				.findByKeyAndTypeZoneAndTypeName(StringUtils.upperCase(bonusRequest.getKey()), pdm.getZone(),
						bonusRequest.getType())
				.map(this::resetBonusAndPatchEntity)
				.map(bon -> makeBonusObjectForPdm(bon, pdm))
				.orElse(Map.of());
	}

	/**
	 * Make sure that the bonus usage on DB has been reset before it gets returned
	 * 
	 * @param bon bonus rule entity
	 * @return patched entity
	 */
	public BonIdRuleEntity resetBonusAndPatchEntity(BonIdRuleEntity bon) {
		// The reset is run per type by a bulk update, which does not change an entity already
		// loaded, so the loaded count is set to zero by hand.
		boolean wasReset = bonusService.doBonusResetIfNeeded(bon.getType());
		if (wasReset) {
			// do not trust DB - patch entity
			bon.setUsedTimes(0);
		}
		return bon;
	}

	public static Map<String, Object> makeBonusObjectForPdm(BonIdRuleEntity rule, Pdm pdm) {
		// The zone's area time zone name must be a valid zone id, otherwise ZoneId.of throws; the
		// expiration is shown in that zone.
		ZoneId pdmTimeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());

		return Map.of(
				"TID", BonIdService.getTariffIndex(rule, pdm),
				"bonus", BonIdBonusInfoDtoPdm.fromEntity(rule, pdmTimeZone));
	}
}
