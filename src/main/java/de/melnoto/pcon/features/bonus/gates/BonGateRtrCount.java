/*
 * Answers the machine's count request with the number of backlog tickets in the sending PDM's
 * zone, returned under the key "count".
 */
package de.melnoto.pcon.features.bonus.gates;

import de.melnoto.pcon.core.integration.PdmMessageProcessingException;
import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.zone.Zone;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Real-time request to count the tickets in the ticket backlog.
 *
 * @see PresentTicketEntity
 */
@Component
class BonGateRtrCount implements RealTimeRequest {

	@Autowired
	private PresentTicketRepository repo;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_GATE_COUNT_TICKETS;
	}

	@Override
	@Transactional
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		Zone zone = ctx.global().getPdm().getZone();
		// Counting needs a zone, so a PDM outside any zone fails the request rather than counting
		// every ticket.
		if (zone == null) {
			throw new PdmMessageProcessingException("PDM must be in zone.");
		}

		// Only tickets in this zone are counted; tickets in other zones never add to the result.
		int count = repo.countByZone(zone);
		return Map.of("count", count);
	}

}
