/*
 * Answers a real-time request with the names of all bonus types in the caller's zone that hold a
 * rule for the requested card key. The key is read from the context's "BID" object and upper-cased
 * before lookup, so stored keys must be upper case to match.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BonIdRtrIdFindKeyInTypes implements RealTimeRequest {

	@Autowired
	private BonIdTypeReposiory bonTypeRepository;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_BONUS_ID_CARD_FIND_KEY_IN_TYPES;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {

		BonIdRequestDto bonReq = ctx.getLocalObject("BID", BonIdRequestDto.class);

		List<String> typesNames = bonTypeRepository
				.findByZoneAndKey(ctx.findPdmEntity().getZone(), StringUtils.upperCase(bonReq.getKey()))
				.stream()
				.map(BonIdTypeEntity::getName)
				.toList();

		// No match gives an empty list under "types", not an empty map.
		return Map.of("types", typesNames);
	}

}
