/*
 * Removes the backlog tickets whose number equals the local string "tn" within the sending PDM's
 * zone. The number removed is returned under "deleted".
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

/**
 * Real-time request to delete a bonus ticket from the ticket backlog.
 *
 * @see PresentTicketEntity
 */
@Component
class BonGateRtrDelete implements RealTimeRequest {

	@Autowired
	private PresentTicketRepository repo;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_GATE_DELETE_TICKET;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		Zone zone = ctx.global().getPdm().getZone();
		if (zone == null) {
			throw new PdmMessageProcessingException("PDM must be in zone.");
		}

		String ticketNumber = ctx.getLocalString("tn");

		// Matching on zone as well as number leaves tickets with the same number in other zones
		// untouched. The result is 0 when nothing matched, so the caller can tell a miss from a
		// removal.
		int nrOfDeleted = repo.deleteByTicketNumberAndZone(ticketNumber, zone);
		return Map.of("deleted", nrOfDeleted);
	}

}
