/*
 * Stores one ticket sent by a machine as a PresentTicketEntity in the sending PDM's zone. The
 * ticket comes from the local object "tic" in the request context. Its three timestamps are
 * converted using the context's time zone, its free-form data is serialized to a JSON string, and
 * its enabled flags are cut down to the allowed ones before saving. Database integrity and JSON
 * errors are rethrown as PdmMessageProcessingException. A successful save answers with an empty
 * map.
 */
package de.melnoto.pcon.features.bonus.gates;

import de.melnoto.pcon.core.integration.PdmMessageProcessingException;
import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Real-time request to add a bonus ticket to the ticket backlog.
 *
 * @see PresentTicketEntity
 */
@Component
class BonGateRtrAdd implements RealTimeRequest {

	@Autowired
	private PresentTicketRepository repo;
	@Autowired
	private ObjectMapper om;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_GATE_ADD_TICKET;
	}

	@Override
	// Its own transaction: a refused ticket (duplicate number) answers this request with ERM
	// instead of rolling back the whole machine message.
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		Zone zone = ctx.global().getPdm().getZone();
		// A PDM without a zone is rejected before anything is read or saved, because every ticket
		// must belong to a zone.
		if (zone == null) {
			throw new PdmMessageProcessingException("PDM must be in zone.");
		}

		try {
			PresentTicketPdmDto dto = ctx.getLocalObject("tic", PresentTicketPdmDto.class);

			PresentTicketEntity tic = new PresentTicketEntity();

			ZoneId timeZone = ctx.global().getTimeZone();
			tic.setTicketNumber(dto.ticketNumber());
			tic.setZone(zone);
			tic.setArrival(DateTimeUtils.toOffsetDateTime(dto.arrival(), timeZone));
			tic.setValidFrom(DateTimeUtils.toOffsetDateTime(dto.validFrom(), timeZone));
			tic.setValidTo(DateTimeUtils.toOffsetDateTime(dto.validTo(), timeZone));

			tic.setType(dto.ticketType());
			// Absent data stays a null column instead of becoming a serialized JSON null.
			String dataJson = dto.data() != null ? om.writeValueAsString(dto.data()) : null;
			tic.setData(dataJson);

			// Missing flag lists count as empty, so a ticket without an allowed list ends up with
			// no enabled flags at all.
			List<String> allowedFlags = Optional.ofNullable(dto.flagsAllowed()).orElse(List.of());
			List<String> enabledFlags = Optional.ofNullable(dto.flagsEnabled()).orElse(List.of());
			// Only enabled flags that also appear in the allowed list survive; for example,
			// allowed [A, B] and enabled [B, C] store [B].
			List<String> enabledFlagsFiltered = enabledFlags.stream()
					.filter(allowedFlags::contains)
					.toList();

			tic.setFlagsAllowed(allowedFlags);
			tic.setFlagsEnabled(enabledFlagsFiltered);

			repo.save(tic);
			return Map.of();

		} catch (DataIntegrityViolationException e) {
			throw new PdmMessageProcessingException("Cannot add ticket to the database.", e);
		} catch (JacksonException e) {
			throw new PdmMessageProcessingException(e);
		}
	}

}
