/*
 * Answers a real-time request with every bonus type of the caller's zone, each as a map holding
 * its name and description.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BonIdRtrIdListTypes implements RealTimeRequest {

	@Autowired
	private BonIdTypeReposiory bonTypeRepository;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_BONUS_ID_CARD_LIST_TYPES;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {

		// Map.ofEntries gives each type an immutable map; a null name would throw here.
		List<Map<String, String>> types = bonTypeRepository
				.findByZone(ctx.findPdmEntity().getZone())
				.stream()
				.map(b -> Map.ofEntries(
						Map.entry("type", b.getName()),
						// Map.entry takes no null: a type saved without description is sent with an empty one.
						Map.entry("description", Objects.requireNonNullElse(b.getDescription(), ""))))
				.toList();
		// A zone without types gives an empty list under "types".
		return Map.of("types", types);
	}

}
