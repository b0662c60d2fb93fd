/*
 * Serves the read-only enforcement REST endpoints under /api/enforcement/v1/, for callers holding
 * ROLE_ENFORCEMENT_VIEW. Each endpoint first loads the zone or area through
 * SecureEntityLoaderService. A load failure surfaces as EntityNotAvailableException, which the
 * local handler turns into a response carrying that exception's message and status. Results come
 * from EnforcementServiceV1 and are wrapped in DAO objects. Whether license plates appear in a
 * response depends on the caller holding ROLE_PCON_VIEW_LPN, a flag that every endpoint except the
 * zone lookups passes into the DAOs together with the caller's time zone and grace period.
 */
package de.melnoto.pcon.api.enforcement.v1;

import de.melnoto.pcon.api.enforcement.v1.dao.EnfLpnProposalDao;
import de.melnoto.pcon.api.enforcement.v1.dao.EnfLpnProposalsXmlRootDao;
import de.melnoto.pcon.api.enforcement.v1.dao.EnfPermitDao;
import de.melnoto.pcon.api.enforcement.v1.dao.EnfPermitValidatedDao;
import de.melnoto.pcon.api.enforcement.v1.dao.EnfPermitValidity;
import de.melnoto.pcon.api.enforcement.v1.dao.EnfZoneDao;
import de.melnoto.pcon.api.enforcement.v1.dao.EnfZoneTreeXmlRootDao;
import de.melnoto.pcon.api.enforcement.v1.dao.LpnAndParkTimeProjection;
import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The class-level PreAuthorize applies to every endpoint below, so each method only adds the finer
 * ROLE_PCON_VIEW_LPN check for plate visibility.
 */
@Tag(name = "RTB", description = "RTB interface")
@RestController
@RequestMapping(path = "/api/enforcement/v1/")
@PreAuthorize("hasRole('ROLE_ENFORCEMENT_VIEW')")
public class EnforcementControllerV1 {

    /**
     * Both collaborators are supplied through the constructor and are only read afterwards.
     */
    private SecureEntityLoaderService entityLoader;
    private EnforcementServiceV1 enforcementService;

    public EnforcementControllerV1(SecureEntityLoaderService entityLoader, EnforcementServiceV1 enforcementService) {
        this.entityLoader = entityLoader;
        this.enforcementService = enforcementService;
    }

    /**
     * Keeps the status chosen by the entity loader, so an unavailable zone or area is answered
     * with that status and message rather than a generic server error.
     */
    @ExceptionHandler(EntityNotAvailableException.class)
    public ResponseEntity<String> handleEntityLoadException(EntityNotAvailableException ex) {
        return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
    }

    /**
     * The service returns only the areas the security service allows that contain at least one
     * enforcement-enabled zone, and the root DAO wraps that list for the response.
     */
    @Operation(summary = "List all zones in its areas available for enforcement.",
            description = "This is a tree with areas and zones inside.")
    @GetMapping(path = "zones/tree")
    @Transactional(readOnly = true)
    public EnfZoneTreeXmlRootDao zonesTreeXml() {
        return new EnfZoneTreeXmlRootDao(enforcementService.zoneTree());
    }

    @Operation(summary = "Get zone by ID.")
    @Transactional(readOnly = true)
    @GetMapping(path = "zones/{id}")
    public EnfZoneDao zone(
            @Parameter(description = "Id of zone to read.", required = true) @PathVariable("id") int zoneId) {
        // The loader enforces access to the zone before it is converted, so a disallowed or
        // unknown id ends in the exception handler above.
        return new EnfZoneDao(this.entityLoader.loadZone(zoneId));
    }

    @Operation(summary = "Permit detail for a Parking Space Number within a zone.",
        responses = {@ApiResponse(responseCode = "200", description = "OK"),
        @ApiResponse(responseCode = "204",
                description = "Permit for such PSN does not exist.",
                content = { @Content })})
    @GetMapping(path = "zones/{id}/permits/psn/{psn}")
    @Transactional(readOnly = true)
    @Deprecated(forRemoval = true, since = "24.0.0")
    public ResponseEntity<EnfPermitValidatedDao> validatePsnPermit(
            @Parameter(description = "Id of zone", required = true) @PathVariable("id") int zoneId,
            @Parameter(description = "Parking Space Number", required = true) @PathVariable("psn") int psn,
            @Parameter(description = "Tolerance in minutes in which the permit is still considered as valid after "
                    + "expiration.", required = false, example = "0")
            @RequestParam(value = "gracePeriod", defaultValue = "0") int gracePeriodInMinutes,
            KcUser user) {
        // Computed once per request and passed down, so the DAO decides whether the plate is
        // exposed.
        boolean canViewLpn = user.hasRole(UserRole.ROLE_PCON_VIEW_LPN);
        Zone zone = entityLoader.loadZone(zoneId);
        // The service returns at most the single matching transaction with the latest park end, or
        // empty when none exists.
        Optional<PaymentTransaction> oPayment = enforcementService.validatePsn(zone, psn);
        // Detail level is fixed at 0, so this endpoint always answers with the compact
        // EnfPermitValidatedDao form.
        return paymentToPermitResponseEntity(oPayment, Duration.ofMinutes(gracePeriodInMinutes), user.timeZone(), 0,
                canViewLpn);
    }

    @Operation(description = "Permit detail for a License Plate Number within a zone.",
            responses = {@ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "204", description = "Permit for such LPN does not exist.",
                    content = { @Content })},
        deprecated = true)
    @GetMapping(path = "zones/{id}/permits/lpn/{lpn}")
    @Transactional(readOnly = true)
    @Deprecated(forRemoval = true, since = "24.0.0")
    public ResponseEntity<EnfPermitValidatedDao> validateLpnPermit(
            @Parameter(description = "ID of zone.") @PathVariable("id") int zoneId,
            @Parameter(description = "License Plate Number.") @PathVariable("lpn") String lpn,
            @Parameter(description = "Tolerance in minutes in which the permit is still considered as valid after "
                    + "expiration.", required = false)
            @RequestParam(value = "gracePeriod", defaultValue = "0") int gracePeriodInMinutes,
            KcUser user) {
        boolean canViewLpn = user.hasRole(UserRole.ROLE_PCON_VIEW_LPN);
        Zone zone = entityLoader.loadZone(zoneId);
        // The service upper-cases the plate before the exact-match lookup, so "ab123" and "AB123"
        // find the same permit.
        Optional<PaymentTransaction> oPayment = enforcementService.validateLpn(zone, lpn);
        return paymentToPermitResponseEntity(oPayment, Duration.ofMinutes(gracePeriodInMinutes), user.timeZone(), 0,
                canViewLpn);
    }

    @Operation(summary = "Permit detail for both License Plate Number and Parking Space Number within a zone.",
            description = "This API call use either LPN or PSN validation based on zone settings. If zone is in PSN "
                    + "mode then the provided value must be convertible to integer.",
        responses = {@ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "204", description = "Permit for such LPN does not exist.",
                    content = { @Content }),
            @ApiResponse(responseCode = "422", description = "PSN is not convertible to integer",
                    content = {@Content})})
    @GetMapping(path = "zones/{id}/permits/{permit}")
    @Transactional(readOnly = true)
    public ResponseEntity<EnfPermitValidatedDao> validatePermit(
            @Parameter(description = "ID of zone.") @PathVariable("id") int zoneId,
            @Parameter(description = "Permit id. Either LPN or PSN") @PathVariable("permit") String permit,
            @Parameter(description = "Tolerance in minutes in which the permit is still considered as valid after "
                    + "expiration.", required = false)
            @RequestParam(value = "gracePeriod", defaultValue = "0") int gracePeriodInMinutes,
            @Parameter(description = "Controls how much details is provided in response. Values: 0 (less) 1 (more).",
                    required = false, example = "0")
            @RequestParam(value = "details", defaultValue = "0") int detailLevel,
            KcUser user) {
        boolean canViewLpn = user.hasRole(UserRole.ROLE_PCON_VIEW_LPN);
        Zone zone = entityLoader.loadZone(zoneId);
        // The switch expression over the zone's enforcement mode has no default, so adding a new
        // mode constant will not compile until it is handled here.
        final Optional<PaymentTransaction> oPayment = switch (zone.getEnforcementMode()) {
            case LPN -> enforcementService.validateLpn(zone, permit);
            case PSN -> {
                try {
                    // PSN zones need a numeric permit; for example "12" is looked up as 12, while
                    // "12A" throws NumberFormatException and is answered with 422.
                    yield enforcementService.validatePsn(zone, Integer.parseInt(permit));
                } catch (NumberFormatException e) {
                    throw new ResponseStatusException(HttpStatus.valueOf(422));
                }
            }
            // A zone with enforcement disabled yields no permit, which
            // paymentToPermitResponseEntity turns into 204.
            case DISABLED -> Optional.empty();
        };
        return paymentToPermitResponseEntity(oPayment, Duration.ofMinutes(gracePeriodInMinutes), user.timeZone(),
                detailLevel, canViewLpn);
    }

    // common logic for all endpoints which return a permit
    private static ResponseEntity<EnfPermitValidatedDao> paymentToPermitResponseEntity(
            Optional<PaymentTransaction> oPayment, Duration gracePeriod, ZoneId timeZone,
            int detailLevel, boolean canViewLpn) {
        // A present transaction gives 200 with a body; an empty one gives 204 with no body. The
        // compact EnfPermitValidatedDao is used only for detail level 0; any other value, such as
        // 1, 2 or -1, selects the EnfPermitDao subtype.
        if (oPayment.isPresent()) {
            // Cannot throw, because presence was checked just above.
            PaymentTransaction pt = oPayment.orElseThrow();
            EnfPermitValidatedDao uiValidationResult;
            if (detailLevel == 0) {
                uiValidationResult = new EnfPermitValidatedDao(pt, timeZone, gracePeriod, canViewLpn);
            } else {
                uiValidationResult = new EnfPermitDao(pt, timeZone, gracePeriod, canViewLpn);
            }
            return ResponseEntity.ok(uiValidationResult);
        } else {
            return ResponseEntity.noContent().build();
        }
    }

    @Operation(summary = "Propose license plate numbers containing text from 'lpnPart' parameter within zone.")
    @GetMapping(path = "zones/{id}/permits/propose/lpns")
    @Transactional(readOnly = true)
    public EnfLpnProposalsXmlRootDao proposeLpnPermitsXml(
            @Parameter(description = "ID of zone", required = true) @PathVariable("id") int zoneId,
            @Parameter(description = "Charters which the LPN has to contain") @RequestParam("lpnPart") String lpn,
            @Parameter(description = "Tolerance in minutes in which the permit is still considered as valid after"
                    + " expiration.", required = false, example = "0")
            @RequestParam(value = "gracePeriod", defaultValue = "0") int gracePeriodInMinutes,
            @Parameter(description = "Maximal count of proposals in range [1-30]. Value 30 is also maximum.")
            @RequestParam(value = "maxProposals", defaultValue = "30") int maxProposalsUi,
            KcUser user) {
        boolean canViewLpn = user.hasRole(UserRole.ROLE_PCON_VIEW_LPN);

        // A blank fragment returns an empty list before the zone is loaded, so even an unknown
        // zone id gets an empty result here instead of an error.
        if (StringUtils.isBlank(lpn)) {
            return new EnfLpnProposalsXmlRootDao(List.of());
        } else {
            Zone zone = entityLoader.loadZone(zoneId);
            // Only the upper bound is applied here: a request for 50 proposals becomes 30, while
            // 10 stays 10.
            int maxProposals = Math.min(30, maxProposalsUi);
            // The service wraps the fragment in LIKE wildcards, and the query returns one row per
            // plate with its latest park end, soonest ending first.
            List<LpnAndParkTimeProjection> validLpns = enforcementService.propseLpns(zone, lpn, maxProposals);
            Duration gracePeriod = Duration.ofMinutes(gracePeriodInMinutes);
            List<EnfLpnProposalDao> proposals = validLpns.stream()
                    .map(projection -> {
                        // Remaining time is negative for permits that already ended; a park end 10
                        // minutes ago gives -10 minutes, and validate then judges it against the
                        // grace period.
                        Duration remainingTime = Duration.between(OffsetDateTime.now(), projection.getParkEnd());
                        EnfPermitValidity validity = EnfPermitValidatedDao.validate(remainingTime, gracePeriod);
                        // Without ROLE_PCON_VIEW_LPN the plate is replaced by null, but the
                        // validity and remaining time are still reported.
                        return new EnfLpnProposalDao(canViewLpn ? projection.getLpn() : null, validity, remainingTime);
                    }).toList();
            return new EnfLpnProposalsXmlRootDao(proposals);
        }
    }

    @Operation(summary = "List active parking permits in Zone.")
    @GetMapping("zones/{id}/permits/active")
    @Transactional(readOnly = true)
    public List<EnfPermitValidatedDao> listActivePermitsInZone(
            @PathVariable("id") Integer zoneId,
            @Parameter(description = "How many days in history should be considered for searching parking start " +
                    "[0-30].")
            @RequestParam(value = "history", defaultValue = "7") Integer historyWindowInDays,
            @Parameter(description = "Tolerance in minutes in which the permit is still considered as valid after "
                    + "expiration.", required = false, example = "0")
            @RequestParam(value = "gracePeriod", defaultValue = "0") Integer gracePeriodInMunutes,
            KcUser user) {
        boolean canViewLpn = user.hasRole(UserRole.ROLE_PCON_VIEW_LPN);
        Zone zone = entityLoader.loadZone(zoneId);
        // The history window is capped at 30 days, so a request for 45 is searched over 30 days
        // and 7 stays 7.
        int historyWindow = Math.min(historyWindowInDays, 30);
        // Returns transactions in the zone that started inside the window and whose park end is
        // now or later, each converted with the caller's time zone and the grace period.
        return enforcementService.listActiveParkingSessions(zone, Duration.ofDays(historyWindow)).stream()
                .map(payment -> new EnfPermitValidatedDao(payment, user.timeZone(),
                        Duration.ofMinutes(gracePeriodInMunutes), canViewLpn))
                .toList();
    }

    @Operation(summary = "List active parking permits in Area.")
    @GetMapping("areas/{id}/permits/active")
    @Transactional(readOnly = true)
    public List<EnfPermitValidatedDao> listActivePermitsInArea(
            @PathVariable("id") Integer areaId,
            @Parameter(description = "How many days in history should be considered for searching parking start " +
                    "[0-30].")
            @RequestParam(value = "history", defaultValue = "7") Integer historyWindowInDays,
            @Parameter(description = "Tolerance in minutes in which the permit is still considered as valid after "
                    + "expiration.", required = false, example = "0")
            @RequestParam(value = "gracePeriod", defaultValue = "0") Integer gracePeriodInMunutes,
            KcUser user) {
        boolean canViewLpn = user.hasRole(UserRole.ROLE_PCON_VIEW_LPN);
        // The same flow as the zone variant, but the area query covers every zone whose area is
        // this one.
        Area area = entityLoader.loadArea(areaId);
        int historyWindow = Math.min(historyWindowInDays, 30);
        return enforcementService.listActiveParkingSessions(area, Duration.ofDays(historyWindow)).stream()
                .map(payment -> new EnfPermitValidatedDao(payment, user.timeZone(),
                        Duration.ofMinutes(gracePeriodInMunutes), canViewLpn))
                .toList();
    }
}
