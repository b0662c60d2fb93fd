/*
 * REST endpoints for users with the ADMIN_USERS role to list areas with usage counts, view, delete
 * and create areas, and check an area ID. The listing covers every area and flags those the caller
 * belongs to. A delete runs and flushes inside a TransactionTemplate block, then publishes events
 * for the removed area and its partners. Creation rejects an existing ID with 409, makes the area
 * through PdmService, sets the caller as its member and publishes an area update event.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.events.AreaDeletedEvent;
import de.melnoto.pcon.core.events.AreaUpdatedEvent;
import de.melnoto.pcon.core.events.PartnerDeletedEvent;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.repositories.AreaRepository;
import de.melnoto.pcon.ui.controllers.model.UiAreaProperties;
import de.melnoto.pcon.ui.services.PdmService;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Tuple;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(path = "/api/pcon/ui/admin/areas")
@PreAuthorize("hasRole('ROLE_ADMIN_USERS')")
class AdminAreaController {

  private static final Logger log =
    LoggerFactory.getLogger(AdminAreaController.class);
  /**
   * Audit logger named with the audit actions prefix plus this class's simple name, so admin
   * actions log apart from the ordinary logger.
   */
  private static final Logger actionLogger =
    LoggerFactory.getLogger(
      "de.melnoto.pcontrol.audit.actions." + AdminAreaController.class.getSimpleName()
    );

  private final EntityManager entityManager;
  private final SecurityService securityServce;
  private final AreaRepository areaRepo;
  private final TransactionTemplate transactionTemplate;
  private final ApplicationEventPublisher applicationEventPublisher;
  private final PdmService pdmService;

  public AdminAreaController(
    EntityManager entityManager,
    SecurityService securityServce,
    AreaRepository areaRepo,
    TransactionTemplate transactionTemplate,
    ApplicationEventPublisher applicationEventPublisher,
    PdmService pdmService
  ) {
    this.entityManager = entityManager;
    this.securityServce = securityServce;
    this.areaRepo = areaRepo;
    this.transactionTemplate = transactionTemplate;
    this.applicationEventPublisher = applicationEventPublisher;
    this.pdmService = pdmService;
  }

  @GetMapping
  public Collection<UiAdminArea> getAreas() {
    // Areas the caller belongs to, held in a HashSet so the per-row membership check is a hash
    // lookup based on Area's equals and hashCode.
    HashSet<Area> userAreas = new HashSet<>(securityServce.findAreas());
    // One JPQL query returns every area with three counts from correlated subqueries, so no PDM,
    // zone or user entities are loaded; the query has no filter, so non-member areas are listed
    // too.
    return entityManager
      .createQuery(
        """
          SELECT
            a AS area,
            (SELECT count(*) FROM Pdm p JOIN p.zone z WHERE z.area = a) AS pdms,
            (SELECT count(*) FROM Zone z WHERE z.area = a) AS zones,
            (SELECT count(*) FROM User u WHERE a in elements(u.areas)) AS users
          FROM Area a
          """,
          Tuple.class)
      .getResultList()
      .stream()
      .map(ai -> {
        // The aliases read here must match the ones in the SELECT clause, and the counts arrive as
        // Long and are narrowed to int.
        var area = ai.get("area", Area.class);
        // The last argument is true only when the caller is a member of this area.
        return new UiAdminArea(
          area,
          ai.get("pdms", Long.class).intValue(),
          ai.get("zones", Long.class).intValue(),
          ai.get("users", Long.class).intValue(),
          userAreas.contains(area));
      })
      .collect(Collectors.toList());
  }

  @Transactional(readOnly = true)
  @GetMapping(path = "{id}/detail")
  public UiAdminAreaDetail getAreaDetail(@PathVariable("id") Integer areaId) {
    // An unknown ID gives 404, and the detail object gets a user resolver from the security
    // service.
    return areaRepo.findById(areaId)
      .map(a -> new UiAdminAreaDetail(a, securityServce.createUserResolver()))
      .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
  }

  @DeleteMapping("{id}")
  @Transactional
  public ResponseEntity<Object> deleteArea(@PathVariable("id") int areaId, KcUser user) {
    // Holder for the response, because the ifPresentOrElse branches cannot assign a local
    // variable; each of the two branches sets it, so get below always has a value.
    var result = new MutableObject<ResponseEntity<Object>>();
    Optional<Area> areaO = areaRepo.findById(areaId);
    areaO.ifPresentOrElse(a -> {
      transactionTemplate.executeWithoutResult(status -> {
        log.info("Deleting {}", LoggerUtils.log(a));
        areaRepo.delete(a);
        // Flushing makes the delete run now, so a database failure surfaces inside this block,
        // before any event is published or 204 is returned.
        status.flush();
        if (actionLogger.isInfoEnabled()) {
          actionLogger.info(
            "The {} deleted {}.", LoggerUtils.log(user), LoggerUtils.log(a));
        }
        log.info("Area {} was deleted.", areaId);
      });
      // Events carry only the ID, since the entity has been deleted; the second asks for removal
      // of every partner in the area.
      applicationEventPublisher.publishEvent(new AreaDeletedEvent(this, areaId));
      applicationEventPublisher.publishEvent(PartnerDeletedEvent.deleteAllPartnersInArea(this , areaId));
      result.setValue(ResponseEntity.status(HttpStatus.NO_CONTENT).build());
    }, () -> {
      // A delete of a missing area is audited only at debug level and answers 404.
      if (actionLogger.isDebugEnabled()) {
        actionLogger.debug(
          "The {} tried to delete area #{} which does not exist.",
          LoggerUtils.log(user), areaId);
      }
      result.setValue(ResponseEntity.status(HttpStatus.NOT_FOUND).build());
    });
    return result.get();
  }

  /**
   * Check whether a given area number is available.
   * @param areaId area ID (primary key)
   * @return result value object
   */
  @GetMapping("{id}/available")
  public UiAreaNumberValidationResult validateAreaCode(@PathVariable("id") Integer areaId) {
    // The lookup's Optional is handed over as it is, and the result object derives its answer from
    // it.
    return new UiAreaNumberValidationResult(areaRepo.findById(areaId));
  }

  /**
   * Create a new area.
   * @param areaId area ID (primary key)
   * @param areaProperties properties
   * @param user user role (details)
   * @return simple properties
   */
  @PutMapping("{id}")
  @Transactional
  public UiAreaProperties createArea(
    @PathVariable("id") Integer areaId,
    @RequestBody UiAreaProperties areaProperties,
    KcUser user
  ) {
    // An existing ID ends the request with 409 before anything is created.
    Optional<Area> dbArea = areaRepo.findById(areaId);
    if (dbArea.isPresent()) {
      throw new ResponseStatusException(
        HttpStatus.CONFLICT, "Area " + areaId + " already exists.");
    }
    // The entity from PdmService is then given name, time zone and members here, within this
    // method's transaction.
    Area area = pdmService.createArea(areaId);
    area.setName(areaProperties.getName());
    area.setTimeZoneName(areaProperties.getTimeZone());
    // add current user to area
    User dbUser = securityServce.getUserByKeycloakId(user.id());
    // The creating admin becomes the area's only member.
    area.setUsers(List.of(dbUser));
    // The event is published before the method returns, so while its transaction is still open.
    applicationEventPublisher.publishEvent(AreaUpdatedEvent.oneArea(this, areaId));
    if (actionLogger.isInfoEnabled()) {
      actionLogger.info(
        "The {} created {},", LoggerUtils.log(user), LoggerUtils.log(area));
    }
    return new UiAreaProperties(area);
  }
}
