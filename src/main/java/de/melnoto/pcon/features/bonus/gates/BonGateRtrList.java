/*
 * Returns one page of the zone's backlog tickets, ordered by ticket number, to a machine. The
 * tickets are converted to PDM DTOs under "tic", and "next" tells whether a further page exists.
 */
package de.melnoto.pcon.features.bonus.gates;

import de.melnoto.pcon.config.mvc.PdmObjectMapperWrapper;
import de.melnoto.pcon.core.integration.PdmMessageProcessingException;
import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.zone.Zone;

import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Real-time request to list the tickets in the ticket backlog.
 *
 * @see PresentTicketEntity
 */
@Component
class BonGateRtrList implements RealTimeRequest {

	private final PresentTicketRepository repo;
	private final PdmObjectMapperWrapper pdmObjectMapperW;

	BonGateRtrList(PresentTicketRepository repo, PdmObjectMapperWrapper pdmObjectMapperW) {
		this.repo = repo;
		this.pdmObjectMapperW = pdmObjectMapperW;
	}

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_GATE_LIST_TICKETS;
	}

	@Override
	@Transactional
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		Zone zone = ctx.global().getPdm().getZone();
		if (zone == null) {
			throw new PdmMessageProcessingException("PDM must be in zone.");
		}

		// Page numbers here are zero-based and default to the first page of 5. For example, pLen 5
		// and pNr 2 return the 11th to 15th tickets.
		Integer pageSize = ctx.getLocalIntegerO("pLen").orElse(5);
		Integer pageNr = ctx.getLocalIntegerO("pNr").orElse(0);
		PageRequest page = PageRequest.of(pageNr, pageSize);

		// A Slice carries no total count, only whether more rows follow, which is all the reply
		// needs.
		Slice<PresentTicketEntity> tickets = repo.findByZoneOrderByTicketNumber(zone, page);

		// Each ticket is converted with the context's time zone and the unwrapped PDM object
		// mapper. When "next" is true, the machine can ask again with pNr + 1.
		return Map.of(
				"tic", tickets.get().map(t -> PresentTicketPdmDto.fromEntity(t, ctx.global().getTimeZone(), pdmObjectMapperW.unwrap())).toList(),
				"next", tickets.hasNext());
	}

}
