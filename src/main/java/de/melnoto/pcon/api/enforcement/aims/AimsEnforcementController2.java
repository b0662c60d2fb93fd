/*
 * Exposes read-only GET endpoints under /api/enforcement/aims2/, each running in a read-only
 * transaction, for callers with ROLE_ENFORCEMENT_VIEW. Every endpoint asks EnforcementService for
 * zones or permits, maps them to AimsScope or AimsPermit objects and wraps the result in
 * AimsScopes or AimsPermits for JSON or XML output. The two plate endpoints first pass the
 * requested zone ids through the service. When the number of accepted ids differs from the number
 * requested, they still return the data but with HTTP 412.
 */
package de.melnoto.pcon.api.enforcement.aims;

import com.google.common.collect.Sets;

import de.melnoto.pcon.api.enforcement.aims.service.EnfPermit;
import de.melnoto.pcon.api.enforcement.aims.service.EnfZone;
import de.melnoto.pcon.api.enforcement.aims.service.EnforcementService;
import de.melnoto.pcon.core.services.pdm_in.MessageParserHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level PreAuthorize applies this role check to every handler method below.
 */
@Tag(
    name = "AIMS 2",
    description = "Integration with AIMS. End points have <code>xml</code> in their names "
        + "from historical reasons. Nevertheless they support both JSON and XML format."
)
@RestController
@RequestMapping("/api/enforcement/aims2/")
@PreAuthorize("hasRole('ROLE_ENFORCEMENT_VIEW')")
public class AimsEnforcementController2 {

  /**
   * This is the only collaborator: all zone lookups, zone-id checks and permit queries go through
   * it.
   */
  @Autowired
  private EnforcementService enfService;

  // ------------------------------------------------------------------------------
  // scopes.xml
  // ------------------------------------------------------------------------------

  @Operation(summary = "List all zones available for enforcement for the client")
  @GetMapping("scopes.xml")
  @Transactional(readOnly = true)
  public ResponseEntity<AimsScopes> scopes(
      @Parameter(
          description = "Area (town) which should be considered."
      ) @RequestParam(value = "client", required = true) int parAreaId
  ) {
    // Lists the area's zones and converts each one to an AimsScope. The result is collected into a
    // set, so the response has no fixed order, and the status is always 200.
    Set<EnfZone> enfZones = enfService.listZones(parAreaId);
    Set<AimsScope> aimScopes = enfZones.stream().map(AimsScope::new)
        .collect(Collectors.toSet());

    return new ResponseEntity<>(new AimsScopes(aimScopes), HttpStatus.OK);
  }

  // ------------------------------------------------------------------------------
  // /validLicensePlates.xml
  // ------------------------------------------------------------------------------

  @Operation(
      summary = "Find all valid plates in the specific zone at the specific time.",
      description =
          "It should be used to get an overview which license "
              + "plates are available in Zone. Also it can be used to "
              + "process information offline by additional tools. "
  )
  @GetMapping("validLicensePlates.xml")
  @Transactional(readOnly = true)
  public ResponseEntity<AimsPermits> validLicensePlates(
      @Parameter(
          description = "Area (town) which should be considered."
      ) @RequestParam(value = "client", required = true) Integer parAreaId,

      @Parameter(
          description = "IDs of parking zones to consider. Zones "
              + "*must* belong Area defined in parameter <code>area</code>."
      ) @RequestParam(value = "scope", required = true) Set<Integer> parZones,

      @Parameter(
          description = "Time used for verification. If not provided "
              + "now is used. This parameter is currently not used. It is "
              + "there for compatibility reasons."
      ) @RequestParam(value = "time", required = false) String parTime,

      @Parameter(
          description = "Name of client time zone. If not provided UTC is "
              + "used."
      ) @RequestParam(
          value = "timeZone", defaultValue = "UTC"
      ) String parTimeZone,

      @Parameter(
          description = "Extends validity of parking ticket about "
              + "provided number of minutes."
      ) @RequestParam(
          value = "gracePeriod", defaultValue = "0"
      ) int parGracePeriod) {

    // The service decides which requested zone ids it accepts for the area. Only those ids reach
    // the permit query, so a partly wrong scope list still returns permits for the zones that were
    // accepted.
    List<Integer> validZoneIds = enfService.verifyZoneIdsLoosly(parAreaId, parZones);
    // An empty plate set is passed here, whereas validateLicensePlates passes the requested
    // plates. The grace period becomes a Duration, e.g. gracePeriod=15 gives
    // Duration.ofMinutes(15).
    Set<EnfPermit> permits = enfService.validPermits(
        validZoneIds, Collections.emptySet(), Duration.ofMinutes(parGracePeriod));

    // The one-argument AimsPermit constructor leaves valid null. Collecting into a set merges
    // entries with equal ids, because AimsPermit equality compares only the id.
    Set<AimsPermit> validPermits = permits.stream().map(AimsPermit::new)
        .collect(Collectors.toSet());

    // Only the counts are compared, not the contents. For example, scope=1,2,3 with only 1 and 3
    // accepted gives 2 != 3, so the same permit body is sent with 412 Precondition Failed instead
    // of 200.
    if (validZoneIds.size() == parZones.size()) {
      return new ResponseEntity<>(new AimsPermits(validPermits), HttpStatus.OK);
    } else {
      return new ResponseEntity<>(new AimsPermits(validPermits), HttpStatus.PRECONDITION_FAILED);
    }
  }

  /**
   * Reports each requested plate either with its permit, marked valid, or as a placeholder marked
   * invalid. It searches the given scopes or, when none are given, every zone of the area.
   */
  @Operation(summary =
      "Validate whether provided license plate is valid in any parking zone "
          + "belonging to Area."
  )
  @GetMapping("validateLicensePlates.xml")
  @Transactional(readOnly = true)
  public ResponseEntity<AimsPermits> validateLicensePlates(
      @Parameter(
          description = "Area (town) which should be considered."
      ) @RequestParam(value = "client", required = true) Integer parAreaId,

      @Parameter(
          description = "Collection of license plate numbers to verify."
      ) @RequestParam(value = "licensePlate", required = true) Set<String> parLicensePlates,

      @Parameter(
          description = "IDs of parking zones to consider. Zones "
              + "*must* belong Area defined in parameter <code>area</code>."
      ) @RequestParam(value = "scope", required = false) Set<Integer> parScopes,

      @Parameter(
          description = "Time used for verification. If not provided "
              + "now is used. This parameter is currently not used. It is "
              + "there for compatibility reasons."
      ) @RequestParam(value = "time", required = false) String parTime,

      @Parameter(
          description = "name of client time zone. If not provided UTC is "
              + "used."
      ) @RequestParam(value = "timeZone", required = false, defaultValue = "UTC")
          String parTimeZone,


      @Parameter(
          description = "extends validity of parking ticket about provided number "
              + "of minutes."
      ) @RequestParam(value = "gracePeriod", defaultValue = "0") int parGracePeriod) {

    // A missing scope parameter means all zones of the area, fetched by the same listZones call
    // the scopes endpoint uses. The size check at the end then compares the accepted ids against
    // the area's own zone count.
    if (parScopes == null) {
      parScopes = enfService.listZones(parAreaId).stream()
          .map(EnfZone::getId)
          .collect(Collectors.toSet());
    }

    // Zone filtering and the grace period work as in validLicensePlates, except that the requested
    // plates are handed to the service along with the accepted zones.
    List<Integer> validZoneIds = enfService.verifyZoneIdsLoosly(parAreaId, parScopes);
    Set<EnfPermit> permits = enfService.validPermits(
        validZoneIds, parLicensePlates, Duration.ofMinutes(parGracePeriod));

    // The list is sized by the plate count. Permits whose plate matches exactly come first,
    // followed by one entry for each requested plate without an exact match.
    List<AimsPermit> result = new ArrayList<>(parLicensePlates.size());
    // Permits are collected into a set first, so permits with equal ids appear only once; each one
    // is flagged valid=true.
    result.addAll(permits.stream().map(p -> new AimsPermit(p, true)).collect(Collectors.toSet()));

    // Plates are compared here as exact strings. Any requested plate missing from foundPlates goes
    // through the fallback below.
    Set<String> foundPlates = permits.stream().map(EnfPermit::getLicensePlate)
        .collect(Collectors.toSet());
    // Sets.difference is a view of the requested plates that have no exactly matching permit
    // plate.
    Sets.difference(parLicensePlates, foundPlates).stream().forEach(l -> {
      // As a fallback, this looks for a permit whose plate equals the requested plate after
      // MessageParserHelper.parseLcn. If several permits match, sorting by validTo descending
      // makes findFirst pick the one with the latest validTo.
      Optional<EnfPermit> oPermit = permits.stream()
          .filter(p -> p.getLicensePlate().equals(MessageParserHelper.parseLcn(l)))
          .sorted((p1, p2) -> p2.getValidTo().compareTo(p1.getValidTo())).findFirst();

      if (oPermit.isPresent()) {
        AimsPermit aimsPermit = new AimsPermit(oPermit.get(), true);
        // The matched permit is reported under the plate string exactly as the caller sent it, so
        // the caller can pair each answer with its request.
        aimsPermit.setLicenseNumber(l);
        result.add(aimsPermit);
      } else {
        // With no permit found, the entry carries only the requested plate and valid=false; id,
        // remains and scope stay null.
        AimsPermit aimsPermit = new AimsPermit();
        aimsPermit.setValid(false);
        aimsPermit.setLicenseNumber(l);
        result.add(aimsPermit);
      }
    });

    // This is the same count rule as in validLicensePlates. When the scopes were derived from the
    // area, it compares the accepted ids with the area's zones.
    if (validZoneIds.size() == parScopes.size()) {
      return new ResponseEntity<>(new AimsPermits(result), HttpStatus.OK);
    } else {
      return new ResponseEntity<>(new AimsPermits(result), HttpStatus.PRECONDITION_FAILED);
    }
  }
}
