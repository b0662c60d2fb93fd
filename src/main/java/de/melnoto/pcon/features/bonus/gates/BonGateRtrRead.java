/*
 * Looks up one backlog ticket by the local string "tn" in the sending PDM's zone. A found ticket
 * is returned as a PDM DTO under "tic", and a miss returns an empty map.
 */
package de.melnoto.pcon.features.bonus.gates;

import de.melnoto.pcon.config.mvc.PdmObjectMapperWrapper;
import de.melnoto.pcon.core.integration.PdmMessageProcessingException;
import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.zone.Zone;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Real-time request to read a ticket from the ticket backlog.
 *
 * @see PresentTicketEntity
 */
@Component
class BonGateRtrRead implements RealTimeRequest {

	private final PresentTicketRepository repo;
	private final PdmObjectMapperWrapper pdmObjectMapperW;

	BonGateRtrRead(PresentTicketRepository repo, PdmObjectMapperWrapper pdmObjectMapperW) {
		this.repo = repo;
		this.pdmObjectMapperW = pdmObjectMapperW;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_GATE_READ_TICKET;
	}

	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		Zone zone = ctx.global().getPdm().getZone();
		if (zone == null) {
			throw new PdmMessageProcessingException("PDM must be in zone.");
		}

		String ticketNumber = ctx.getLocalString("tn");

		// The caller tells found from not found by whether "tic" is present. The lookup is scoped
		// to the zone, so a ticket with the same number in another zone is never returned.
		return repo.findByTicketNumberAndZone(ticketNumber, zone)
				.map(t -> PresentTicketPdmDto.fromEntity(t, ctx.global().getTimeZone(), pdmObjectMapperW.unwrap()))
				.map(t -> Map.<String, Object>of("tic", t))
				.orElse(Map.of());
	}

}
