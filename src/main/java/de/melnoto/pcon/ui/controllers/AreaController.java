/*
 * REST endpoints for reading and changing areas. Most endpoints load the area through
 * SecureEntityLoaderService, and the local handler turns its EntityNotAvailableException into a
 * response with that exception's message and status. The endpoints cover properties, zones, PDMs
 * and their alert levels, team members, license plate retention days and company data. Writes
 * change entities inside transactions, and the properties and zone writes publish an area update
 * event. Some writes need the PCON_SERVICE role.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.events.AreaUpdatedEvent;
import de.melnoto.pcon.core.open_messages.OpenMessagesService;
import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaCompany;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.AreaCompanyRepository;
import de.melnoto.pcon.repositories.AreaRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.controllers.model.UiArea;
import de.melnoto.pcon.ui.controllers.model.UiAreaCompany;
import de.melnoto.pcon.ui.controllers.model.UiAreaGdpr;
import de.melnoto.pcon.ui.controllers.model.UiAreaProperties;
import de.melnoto.pcon.ui.controllers.model.UiPdm;
import de.melnoto.pcon.ui.controllers.model.UiPdmStatus;
import de.melnoto.pcon.ui.controllers.model.UiStatusMessage;
import de.melnoto.pcon.ui.controllers.model.UiUserFull;
import de.melnoto.pcon.ui.controllers.model.UiZone;
import de.melnoto.pcon.ui.controllers.model.UiZone2;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/pcon/ui/areas")
public class AreaController {

  /**
   * Audit logger with a fixed name, without this class's name appended.
   */
  private static final Logger actionLogger =
    LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

  private final EntityManager entityManager;
  private final SecureEntityLoaderService entityLoader;
  private final PdmRepository pdmRepo;
  private final AreaRepository areaRepo;
  private final AreaCompanyRepository areaCompanyRepo;
  private final OpenMessagesService openMessagesService;
  private final ApplicationEventPublisher applicationEventPublisher;
  private final SecurityService securityService;

  AreaController(
    EntityManager entityManager,
    SecureEntityLoaderService entityLoader,
    PdmRepository pdmRepo,
    AreaRepository areaRepo,
    AreaCompanyRepository areaCompanyRepo,
    OpenMessagesService openMessagesService,
    ApplicationEventPublisher applicationEventPublisher,
    SecurityService securityService
  ) {
    this.entityManager = entityManager;
    this.entityLoader = entityLoader;
    this.pdmRepo = pdmRepo;
    this.areaRepo = areaRepo;
    this.areaCompanyRepo = areaCompanyRepo;
    this.openMessagesService = openMessagesService;
    this.applicationEventPublisher = applicationEventPublisher;
    this.securityService = securityService;
  }

  @ExceptionHandler(EntityNotAvailableException.class)
  public ResponseEntity<String> handleEntityLoadException(EntityNotAvailableException ex) {
    return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
  }

  @Transactional(readOnly = true)
  @GetMapping(path = "")
  public List<UiArea> getAreas(KcUser user) {
    // Only areas whose IDs are listed on the user are loaded, and IDs without a stored area are
    // left out.
    List<Area> allowedAreas = areaRepo.findAllById(user.areaIds());
    // CollectionUtils treats null and an empty list the same here.
    if (CollectionUtils.isEmpty(allowedAreas)) {
      return Collections.emptyList();
    }
    return allowedAreas.stream().map(UiArea::new).toList();
  }

  @Transactional(readOnly = true)
  @GetMapping(path = "{id}")
  public UiArea getArea(@PathVariable("id") int areaId) {
    Area area = entityLoader.loadArea(areaId);
    return new UiArea(area);
  }

  @Transactional
  @GetMapping(path = "{id}/properties")
  public UiAreaProperties getAreaProperties(@PathVariable("id") int id) {
    Area area = entityLoader.loadArea(id);
    return new UiAreaProperties(area);
  }

  @Transactional
  @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
  @PutMapping(path = "{id}/properties")
  public void setAreaProperties(
    @PathVariable("id") int id,
    @RequestBody UiAreaProperties uiAreaProps,
    KcUser user) {
    Area area = entityLoader.loadArea(id);
    // Snapshot of the current state, taken before any change, and compared with the request body.
    var uiAreaBase = new UiArea(area);
    // Published before the diff, so it is sent even when nothing changed.
    applicationEventPublisher.publishEvent(AreaUpdatedEvent.oneArea(this, id));
    String objChanges = LoggerUtils.makeObjectDiff(uiAreaProps, uiAreaBase);
    // With no differences the entity is left as it is.
    if (objChanges.isEmpty()) {
      return;
    }
    if (actionLogger.isInfoEnabled()) {
      actionLogger.info(
        LoggerUtils.formatObjectDiff(user, LoggerUtils.log(area), objChanges));
    }
    area.setName(uiAreaProps.getName());
    area.setTimeZoneName(uiAreaProps.getTimeZone());
    // ID of the zone now marked default, or -1 when no zone is.
    Integer currentDefaultZone = area.getZones().stream()
      .filter(Zone::getIsDefaultZone)
      .findAny()
      .map(Zone::getId)
      .orElse(-1);
    // Example: zones 4 (default) and 7, request 7: since 4 differs from 7, zone 7 is set and zone
    // 4 cleared. A request of 4 touches nothing, and an ID not in the area clears every zone's
    // default flag.
    if (!currentDefaultZone.equals(uiAreaProps.getDefaultParkingZone())) {
      // only the requested zone stays the default zone
      area.getZones()
        .forEach(z -> z.setIsDefaultZone(z.getId().equals(uiAreaProps.getDefaultParkingZone())));
    }
  }

  @Transactional(readOnly = true)
  @GetMapping(path = "{id}/zones")
  public Collection<UiZone> getZonesInArea(@PathVariable("id") int id) {
    Area area = entityLoader.loadArea(id);
    // Collected into a set, so order is not kept and equal UiZone values merge.
    return area.getZones().stream()
      .map(z -> new UiZone(z, true))
      .collect(Collectors.toSet());
  }

  /**
   * Adds a new, non-default zone to an area.
   *
   * @param id Area ID
   * @param uiZone zone property value object
   * @return new zone
   */
  @Transactional
  @PostMapping(path = "{id}/zones")
  @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
  public UiZone2 addZone(@PathVariable("id") int id, @RequestBody UiZone.Properties uiZone) {
    Area area = entityLoader.loadArea(id);
    // The new zone belongs to the loaded area, is never the default, and is persisted within this
    // transaction.
    var dbZone = new Zone();
    dbZone.setArea(area);
    dbZone.setName(uiZone.getName());
    dbZone.setDescription(uiZone.getDescription());
    dbZone.setColor(uiZone.getColor());
    dbZone.setEnforcementMode(uiZone.getEnforcementMode());
    dbZone.setIsDefaultZone(false);
    entityManager.persist(dbZone);
    applicationEventPublisher.publishEvent(AreaUpdatedEvent.oneArea(this, id));
    return new UiZone2(dbZone);
  }

  @Transactional(readOnly = true)
  @GetMapping(path = "{id}/pdms")
  public Collection<UiPdm> getPdmsInArea(@PathVariable("id") int id) {
    Area area = entityLoader.loadArea(id);
    // Uses the query that leaves zones unfetched, and returns the PDMs as a set.
    return pdmRepo.findByArea(area).stream()
      .map(UiPdm::new)
      .collect(Collectors.toSet());
  }

  @Transactional(readOnly = true)
  @GetMapping(path = "{id}/pdms/status")
  public List<UiPdmStatus> getStatusOfPdmsInArea(
    @PathVariable("id") int id, KcUser user) {
    Area area = entityLoader.loadArea(id);
    // One list feeds both the open message lookup and the result, so the output order follows the
    // query.
    List<Pdm> pdms = pdmRepo.findByArea(area);
    Map<Pdm, List<UiStatusMessage>> openMessages =
      openMessagesService.listUiOpenMessages(user, pdms);
    return pdms.stream()
      .map(pdm -> {
        // A PDM without open messages gets an empty list and so the level NONE.
        List<UiStatusMessage> oms = openMessages.getOrDefault(pdm, List.of());
        // The highest alert by AlertType's natural ordering wins.
        AlertType maxAlert = oms.stream()
          .map(UiStatusMessage::getAlert)
          .max(Comparable::compareTo)
          .orElse(AlertType.NONE);
        return new UiPdmStatus(pdm.getId(), maxAlert);
      })
      .toList();
  }

  /**
   * Lists all team members of an area.
   * @param id Area ID
   * @return team member list
   */
  @Transactional(readOnly = true)
  @GetMapping(path = "{id}/team")
  public List<UiUserFull> getTeam(@PathVariable("id") int id) {
    Area area = entityLoader.loadArea(id);
    // One resolver is made per request and used for every team member.
    KeycloakUserResolver userResolver = securityService.createUserResolver();
    return area.getUsers().stream()
      .map(userResolver::resolve)
      .map(UiUserFull::new)
      .toList();
  }

  @GetMapping("{id}/gdpr")
  public UiAreaGdpr getGdprProperties(@PathVariable("id") Integer id) {
    Area area = entityLoader.loadArea(id);
    return new UiAreaGdpr(area.getCleanLpnAfterDays());
  }

  @Transactional
  @PutMapping("{id}/gdpr")
  public void putGdprProperties(
    @PathVariable("id") Integer id,
    @RequestBody UiAreaGdpr gdpr) {
    Area area = entityLoader.loadArea(id);
    // A null value clears the retention setting.
    if (gdpr.cleanLpnAfter() == null) {
      area.setCleanLpnAfterDays(null);
      return;
    }
    // Clamped to at least one day: 0 or -5 become 1, and 30 stays 30.
    area.setCleanLpnAfterDays(Math.max(1, gdpr.cleanLpnAfter()));
  }

  @Transactional(readOnly = true)
  @GetMapping(path = "{id}/company")
  public UiAreaCompany areaCompany(@PathVariable Integer id) {
    Area area = entityLoader.loadArea(id);
    // The stored time zone name must be a valid zone ID, or ZoneId.of throws.
    ZoneId areaTimeZone = ZoneId.of(area.getTimeZoneName());
    // Company data uses the area's ID as its key; without a row a default is built from the area
    // and not saved.
    AreaCompany areaCompany = areaCompanyRepo.findById(area.getId())
      .orElseGet(() -> AreaCompany.createDefault(area));
    return UiAreaCompany.fromEntity(areaCompany, areaTimeZone);
  }

  @PutMapping(path = "{id}/company")
  public void areaCompany(@PathVariable Integer id, @RequestBody UiAreaCompany c) {
    Area area = entityLoader.loadArea(id);
    ZoneId timeZone = ZoneId.of(area.getTimeZoneName());
    // The invoice start date becomes midnight in the area's zone; in a zone at UTC+1 a date D
    // becomes D 00:00+01:00.
    OffsetDateTime downloadInvoiceAfter = ZonedDateTime.of(c.invoiceFrom(), LocalTime.MIDNIGHT, timeZone)
      .toOffsetDateTime();
    AreaCompany areaCompany = areaCompanyRepo
      .findById(area.getId())
      .orElseGet(() -> AreaCompany.createDefault(area));
    areaCompany.setName(c.name());
    areaCompany.setContact(c.contact());
    areaCompany.setCompanyNumber(c.companyNr());
    areaCompany.setVatNumber(c.vatNr());
    areaCompany.setVatPercent(c.vat());
    areaCompany.setDownloadInvoiceAfter(downloadInvoiceAfter);
    // The save stores a default object created above as well as changes to an existing row.
    areaCompanyRepo.save(areaCompany);
  }
}
