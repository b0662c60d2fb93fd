package de.melnoto.pcon.features.bonus.gates;

import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import java.time.ZoneId;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Business logic for web API to the ticket database.
 */
@RestController
@RequestMapping(path = "/api/pcon/ui/zones/{zoneId}/bonus/gate")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class BonGateController {

	@Autowired
	private PresentTicketRepository activeTicketRepo;
	@Autowired
	private SecurityService securityService;
	@Autowired
	private SecureEntityLoaderService entityLoader;

	/**
	 * Get the count of all active tickets in a zone.
	 *
	 * @param zoneId the zone ID
	 * @return count of active tickets
	 */
	@Transactional(readOnly = true)
	@GetMapping("count")
	public Integer countActive(@PathVariable("zoneId") Integer zoneId) {
		// The zone is loaded through the entity loader, and tickets are then counted only within
		// that zone.
		Zone zone = entityLoader.loadZone(zoneId);
		return activeTicketRepo.countByZone(zone);
	}

	/**
	 * List active tickets in a read-only transaction.
	 *
	 * @param zoneId the zone ID
	 * @param pageSize the page size
	 * @param pageNr the 1-based page number
	 * @return page
	 * @see PresentTicketRepository#findByZoneOrderByArrivalDescTicketNumberDesc
	 */
	@Transactional(readOnly = true)
	@GetMapping("active")
	public List<UiActiveTicket> listActive(@PathVariable("zoneId") Integer zoneId,
			@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
			@RequestParam(name = "pageNumber", defaultValue = "1") Integer pageNr) {
		Zone zone = entityLoader.loadZone(zoneId);
		// Ticket times are shown in the time zone of the zone's area.
		ZoneId timeZone = ZoneId.of(zone.getArea().getTimeZoneName());
		// The UI page number is 1-based while PageRequest is 0-based, so pageNumber=1 maps to page
		// 0. A pageNumber below 1 or a pageSize below 1 makes PageRequest.of throw.
		PageRequest page = PageRequest.of(pageNr - 1, pageSize);

		return activeTicketRepo
				.findByZoneOrderByArrivalDescTicketNumberDesc(zone, page)
				.stream()
				.map(t -> UiActiveTicket.fromEntity(t, timeZone))
				.toList();
	}

	/**
	 * Delete an active ticket by its unique ID.
	 *
	 * @param ticketId the ticket ID
	 */
	@Transactional
	@DeleteMapping("active/{ticketId}")
	public void deleteActiveById(@PathVariable("ticketId") Integer ticketId) {
		// An unknown ticket ID throws NoSuchElementException.
		PresentTicketEntity ticket = activeTicketRepo.findById(ticketId).orElseThrow();
		// Only the ticket ID is used, not the zone in the path, so zone access is checked against
		// the ticket's own zone.
		if (securityService.deniedFor(ticket.getZone())) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		}

		activeTicketRepo.delete(ticket);
	}

	/**
	 * Set the flags of an active bonus ticket.
	 *
	 * @param ticketId the ticket ID
	 * @param flags the flags to enable; only flags allowed for the ticket are kept
	 */
	@Transactional
	@PutMapping("{ticketId}/setFlags")
	public void setFlags(@PathVariable("ticketId") Integer ticketId,
			@RequestBody List<String> flags) {
		PresentTicketEntity ticket = activeTicketRepo.findById(ticketId).orElseThrow();
		if (securityService.deniedFor(ticket.getZone())) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		}

		// Flags missing from the ticket's allowed list are dropped without error. An empty list
		// clears all enabled flags.
		List<String> enabledFlagsFiltered = flags.stream()
				.filter(f -> ticket.getFlagsAllowed().contains(f))
				.toList();
		ticket.setFlagsEnabled(enabledFlagsFiltered);
	}

}
