/*
 * Serves the REST endpoints under /api/pcon/ui/fw-update/plans that list, create, edit, abort,
 * retry and delete firmware update plans and report their per-PDM entries, for callers holding
 * ROLE_PCON_SOFTWARE_MANAGE. Handlers first resolve an area or a plan, plans through loadPlan,
 * which passes the plan's area to the access check for the current user. They then work on the
 * repositories inside a transaction and turn the result into UI objects using the caller's time
 * zone. User actions worth auditing go to the separate ACTIONS logger, and technical notices go to
 * LOGGER.
 */
package de.melnoto.pcon.core.fw_download.ui.plan;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.hw_components.HardwarePartsMonitorService;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmHwDevice;
import de.melnoto.pcon.model.download.DownloadEntry;
import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.download.DownloadStatus;
import de.melnoto.pcon.model.download.DownloadTarget;
import de.melnoto.pcon.model.download.SoftwareDescription;
import de.melnoto.pcon.repositories.fw_update.DownloadEntryRepository;
import de.melnoto.pcon.repositories.fw_update.DownloadPlanRepository;
import de.melnoto.pcon.repositories.fw_update.SoftwareDescriptionRepository;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcontrol.utils.DateTimeUtils;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.Tuple;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@PreAuthorize("hasRole('ROLE_PCON_SOFTWARE_MANAGE')")
@RequestMapping(path = "/api/pcon/ui/fw-update/plans")
class FirmwareUpdatePlanController {

  /**
   * ACTIONS is a named audit logger not tied to this class, so records of user actions stay apart
   * from the technical LOGGER output.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FirmwareUpdatePlanController.class)
    , ACTIONS = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

  private final SoftwareDescriptionRepository softwareDescriptionRepo;
  private final DownloadPlanRepository downloadPlanRepo;
  private final DownloadEntryRepository dowloadEntryRepo;
  private final SecureEntityLoaderService entityLoader;
  private final SecurityService securityService;
  private final HardwarePartsMonitorService hwMonitorSerice;

  /**
   * Collaborators arrive by constructor injection and are kept in final fields that every request
   * shares.
   */
  FirmwareUpdatePlanController(SoftwareDescriptionRepository softwareDescriptionRepo, DownloadPlanRepository downloadPlanRepo, DownloadEntryRepository dowloadEntryRepo,
      SecureEntityLoaderService entityLoader, SecurityService securityService, HardwarePartsMonitorService hwMonitorSerice) {
    this.softwareDescriptionRepo = softwareDescriptionRepo;
    this.downloadPlanRepo = downloadPlanRepo;
    this.dowloadEntryRepo = dowloadEntryRepo;
    this.entityLoader = entityLoader;
    this.securityService = securityService;
    this.hwMonitorSerice = hwMonitorSerice;
  }

  /** Fetch update plans of an area.
   * @param areaId Fetch plans of this area.
   * @param search Search criteria.
   * @param hidden If true, fetch hidden plans. If false, exclude them.
   * @param uiPageNr The UI uses this page number (it's understanding of pages, starting at 1).
   * @param uiPageSize Number of elements the UI requests with a single request (usually set by the user).
   * @param user The current user.
   * @return A response containing a list of suitable plans and headers matching the UI's state of pages.
   */
  @GetMapping
  @Transactional(readOnly = true)
  public ResponseEntity<List<UiUpdatePlanProgress>> getPlans(@RequestParam(name="area") Integer areaId, @RequestParam(required = false) String search,
    @RequestParam(defaultValue = "false") boolean hidden, @RequestParam(name="page", defaultValue = "1") int uiPageNr,
    @RequestParam(name="size", defaultValue = "10") int uiPageSize, KcUser user) {
    // Resolves the area id into the entity that the plan specification filters on.
    Area area = entityLoader.loadArea(areaId);
    Specification<DownloadPlan> spec = FirmwareUpdateSpecifications.hasArea(area);
    // Exactly one of the two visibility filters is added: hidden=true lists only hidden plans and
    // false lists only visible ones.
    if (hidden) {
      spec = spec.and(FirmwareUpdateSpecifications.isHidden());
    } else {
      spec = spec.and(FirmwareUpdateSpecifications.isVisible());
    }
    // A null, empty or whitespace-only search adds no text filter.
    if (StringUtils.isNotBlank(search)) {
      spec = spec.and(FirmwareUpdateSpecifications.containsText(search));
    }
    // The UI counts pages from 1 while Spring Data counts from 0, so UI page 1 with size 10
    // becomes page 0, covering rows 0 to 9 with the newest download time first; a UI page of 0 or
    // less makes PageRequest.of throw IllegalArgumentException.
    var pageRequest = PageRequest.of(uiPageNr - 1, uiPageSize, Sort.by("downloadTime").descending());
    Page<DownloadPlan> planPage = downloadPlanRepo.findAll(spec, pageRequest);
    // Progress rows for all plans on the page come from one repository call, and the whole list is
    // handed to each UiUpdatePlanProgress built below.
    List<Tuple> allProgresses = downloadPlanRepo.reportProgress(planPage.getContent());
    ZoneId timeZone = user.timeZone();
    // One user resolver is created per request and shared by all rows.
    KeycloakUserResolver userResolver = securityService.createUserResolver();
    // The headers echo the UI's own numbering; page-total comes from Spring, so 25 matching plans
    // at size 10 give 3.
    return ResponseEntity.ok() //
        .header("page-total", Integer.toString(planPage.getTotalPages())) //
        .header("page-current", Integer.toString(uiPageNr)) //
        .header("page-size", Integer.toString(uiPageSize)) //
        .body(planPage.stream() //
            .map(dp -> new UiUpdatePlanProgress(dp, timeZone, allProgresses, userResolver)) //
            .toList());
  }

  /**
   * Creates a plan when the body has no id and otherwise rewrites that plan of the body's area;
   * either way the download entries are rebuilt from the requested PDM ids. Answers 210 without
   * changes once the plan has started, and 422 with an ERROR-DESCRIPTION header when required
   * fields are missing.
   */
  @PutMapping
  @Transactional
  public ResponseEntity<UiPlanDefinition> putPlan(@RequestBody UiPlanDefinition uiPlan, KcUser user) {
    Area area = entityLoader.loadArea(uiPlan.getArea());

    // An unknown software description id yields NOT_FOUND; a description with an area passes that
    // area to the access check, and one without an area skips it.
    SoftwareDescription swd = softwareDescriptionRepo.findById(uiPlan.getSw().getId()).orElseThrow(() -> new EntityNotAvailableException(HttpStatus.NOT_FOUND));
    if (swd.getArea() != null) {
      entityLoader.checkAreaAccessForCurrentUser(swd.getArea());
    }
    // Keeps only PDMs that findPdms returns for the current user and whose ids appear in the
    // request; other requested ids are dropped without error, so the plan can get fewer entries
    // than asked for.
    List<Pdm> pdms = securityService.findPdms() // filter pdms by user's rights
        .stream().filter(p -> uiPlan.getPdms().contains(p.getId()))
        .toList();

    // retrieve existing plan or create a new one and check whether it has already started
    DownloadPlan plan;
    if (Objects.nonNull(uiPlan.getId())) {
      // The plan must belong to the body's area, otherwise orElseThrow raises
      // NoSuchElementException.
      plan = downloadPlanRepo.findByIdAndArea(uiPlan.getId(), area).orElseThrow();
    } else {
      plan = new DownloadPlan();
      // An empty entry list lets a new plan pass the started check and skip the entry deletion
      // below.
      plan.setEntries(List.of());
    }
    // A plan counts as started as soon as any entry has a status other than QUEUED; without this
    // check the rebuild below would delete entries that are already past that state.
    boolean hasStarted = plan.getEntries().stream().anyMatch(e -> e.getStatus() != DownloadStatus.QUEUED);
    if (hasStarted) {
      LOGGER.info("Download plan #{} has not been updated because it has already started", plan.getId());
      return ResponseEntity.status(210).build();
    }

    // check plan data
    var validationErrors = new LinkedList<String>();
    if (StringUtils.isBlank(uiPlan.getName())) {
      validationErrors.add("Name must be provided");
    }
    if (uiPlan.getActivationDate() == null) {
      validationErrors.add("Activation date must be provided");
    }
    if (uiPlan.getDownloadDate() == null || uiPlan.getDownloadTime() == null) {
      validationErrors.add("Download date time must be provided");
    }
    // All failures are collected first, so one 422 reports every missing field joined by commas,
    // e.g. "Name must be provided,Activation date must be provided".
    if (! validationErrors.isEmpty()) {
      return ResponseEntity.status(422) //
          .header("ERROR-DESCRIPTION", validationErrors.stream().collect(Collectors.joining(","))) //
          .build();
    }
    ZoneId timeZone = user.timeZone();

    // create/update plan
    plan.setName(uiPlan.getName());
    plan.setArea(area);
    plan.setNote(uiPlan.getNote());
    plan.setDownloadTarget(uiPlan.getSw().getTarget());
    plan.setActivationDate(uiPlan.getActivationDate());
    // The UI's date and time are joined into a local date-time and read in the caller's zone, so
    // the same local 08:00 becomes a different instant for users in different zones.
    plan.setDownloadTime(DateTimeUtils.toOffsetDateTime(LocalDateTime.of(uiPlan.getDownloadDate(), uiPlan.getDownloadTime()), timeZone));
    plan.setEnabled(true);
    plan.setModifiedAt(OffsetDateTime.now());
    // modifiedBy is the user record looked up by the caller's Keycloak id.
    plan.setModifiedBy(securityService.getUserByKeycloakId(user.id()));
    plan.setSoftwareDescription(swd);
    plan.setVisible(true);

    // (re)create download entries
    if (CollectionUtils.isNotEmpty(plan.getEntries())) {
      List<DownloadEntry> entriesToDelete = plan.getEntries();
      plan.setEntries(new LinkedList<>());
      dowloadEntryRepo.deleteAll(entriesToDelete);
    }

    List<DownloadEntry> entries;
    // Path-aware entries are built only for the CONFIG target when at least one software path of
    // the description is not the empty string; every other case, including CONFIG with only empty
    // paths, gets simple entries.
    if (DownloadTarget.CONFIG.equals(uiPlan.getSw().getTarget()) && swd.getSoftwarePaths().stream().anyMatch(p -> !"".equals(p.getPath()))) {
      entries = pdms.stream() //
          .map(p -> DownloadEntry.withPath(plan, p)) //
          .collect(Collectors.toList());
    } else {
      entries = pdms.stream().map(p -> DownloadEntry.simple(plan, p)).collect(Collectors.toList());
    }

    // The plan is saved before the entries that reference it, and the new list is then set on the
    // plan so that the response lists the new PDM ids.
    downloadPlanRepo.save(plan);
    dowloadEntryRepo.saveAll(entries);
    plan.setEntries(entries);

    return ResponseEntity.ok(new UiPlanDefinition(plan, user.timeZone()));
  }

  @GetMapping("{id}")
  @Transactional(readOnly = true)
  public UiPlanDefinition getPlan(@PathVariable("id") int planId, KcUser user) {
    // Returns the stored plan in the shape of the edit form, with the download instant split into
    // a local date and time in the caller's zone.
    return new UiPlanDefinition(loadPlan(planId), user.timeZone());
  }

  /**
   * Returns one row per download entry, with PDM id, status and entry id, in the order of the
   * plan's entry list.
   */
  @GetMapping("{id}/report")
  @Transactional(readOnly = true)
  public List<UiDownloadReportEntry> getDownloadDistribution(@PathVariable("id") int planId) {
    return loadPlan(planId).getEntries().stream() //
        .map(downloadEntry -> new UiDownloadReportEntry(downloadEntry.getPdm().getId(), downloadEntry.getStatus(), downloadEntry.getId())) //
        .toList(); //
  }

  /**
   * PUT and PATCH share patchPlanInfoResource and differ only in the name: PUT always writes it,
   * so a missing name clears it, while PATCH keeps the old name when none is sent.
   */
  @PutMapping("{id}/info")
  @Transactional
  public UiUpdatePlanEditable putPlanInfo( //
      @PathVariable("id") int planId, @RequestBody UiUpdatePlanEditable uiData) {
    return patchPlanInfoResource(planId, uiData, false);
  }

  @PatchMapping("{id}/info")
  @Transactional
  public UiUpdatePlanEditable patchPlanInfo( //
      @PathVariable("id") int planId, @RequestBody UiUpdatePlanEditable uiData) {
    return patchPlanInfoResource(planId, uiData, true);
  }

  /**
   * The plan is deleted and the action audited only when canBeDeleted allows it; otherwise the
   * plan stays, a warning is logged and the answer is 423 LOCKED.
   */
  @DeleteMapping("{id}")
  @Transactional
  public ResponseEntity<Object> deletePlan(@PathVariable("id") int planId, final KcUser user) {
    final DownloadPlan plan = loadPlan(planId);
    if (downloadPlanRepo.canBeDeleted(plan)) {
      downloadPlanRepo.delete(plan);
      if (ACTIONS.isInfoEnabled()) {
        ACTIONS.info("The {} has deleted {}).", LoggerUtils.log(user), LoggerUtils.log(plan));
      }
    } else {
      LOGGER.warn("Update plan #{} can't be deleted because it still contains active entries.", plan.getId());
      return ResponseEntity.status(HttpStatus.LOCKED).build();
    }
    return ResponseEntity.ok().build();
  }

  @PutMapping("{id}/abort")
  @Transactional
  public UiUpdatePlanProgress abortPlan(@PathVariable("id") int planId, final KcUser user) {
    final DownloadPlan plan = loadPlan(planId);
    // The repository carries out the abort, and the response is built from the same plan object
    // without the batched progress list that getPlans uses.
    downloadPlanRepo.abortPlan(plan);
    if (ACTIONS.isInfoEnabled()) {
      ACTIONS.info("The {} has aborted {}).", LoggerUtils.log(user), LoggerUtils.log(plan));
    }
    return new UiUpdatePlanProgress(plan, user.timeZone(), securityService.createUserResolver());
  }

  @PutMapping("{id}/retry")
  @Transactional
  public UiUpdatePlanProgress retryPlan(@PathVariable("id") int planId, final KcUser user) {
    final DownloadPlan plan = loadPlan(planId);
    // The audit line names the user taken from securityService.currentUser, while the response
    // uses the time zone of the injected user.
    downloadPlanRepo.retryPlan(plan);
    if (ACTIONS.isInfoEnabled()) {
      ACTIONS.info("The {} has restarted {}).", LoggerUtils.log(securityService.currentUser()), LoggerUtils.log(plan));
    }
    return new UiUpdatePlanProgress(plan, user.timeZone(), securityService.createUserResolver());
  }

  /**
   * Sets one download entry to the state given in the body. An unknown id, or a PDM the caller has
   * no rights for, leaves everything unchanged and still returns an empty success. There is no
   * explicit save because the entity loaded inside the transaction is written at commit.
   */
  @PutMapping("entries")
  @Transactional
  public void deletePlanEntry(@RequestBody UiPlanEntryState uiState, KcUser user) {
    dowloadEntryRepo.findById(uiState.entryId()) //
        .filter(en -> securityService.hasRightFor(en.getPdm())) //
        .ifPresent(en -> {
          var oldState = en.getStatus();
          en.setStatus(uiState.state());
          if (ACTIONS.isInfoEnabled()) {
            ACTIONS.info("{} changed state of download plan entry '{}' in plan '{}' , {} -> {} .", StringUtils.capitalize(LoggerUtils.log(user)), uiState.entryId(),
                en.getPlan().getName(), oldState, uiState.state());
          }
        });
  }

  @GetMapping("sw-tree/{id}")
  @Transactional(readOnly = true)
  public List<UiSwTree> swTree(@PathVariable("id") int areaId) {
    Area area = entityLoader.loadArea(areaId);
    // Software descriptions of the area are grouped by device type, with one UiSwTree per type;
    // groupingBy collects into a HashMap, so the order of the returned list is not defined.
    var deviceMap = softwareDescriptionRepo.loadForSwTree(area).stream() //
        .collect(Collectors.groupingBy(SoftwareDescription::getDeviceType));
    return deviceMap.entrySet().stream() //
        .map(e -> new UiSwTree(e.getKey(), e.getValue(), area)) //
        .toList();
  }

  @GetMapping("hw-tree/{id}")
  @Transactional(readOnly = true)
  public List<UiHwTree> hwTree(@PathVariable("id") int areaId) {
    final Area area = entityLoader.loadArea(areaId);
    // Each PDM key of the map, with its upgradable devices, becomes one UiHwTree.
    final Map<Pdm, List<PdmHwDevice>> hwMap = hwMonitorSerice.fetchUpgradableComponents(area);
    return hwMap.entrySet().stream().map(UiHwTree::new).toList();
  }

  /**
   * Applies the editable fields to a managed plan, so they are written when the transaction
   * commits. Visible, enabled and startsAt change only when non-null in both modes, and the patch
   * flag affects only the name.
   */
  private UiUpdatePlanEditable patchPlanInfoResource(int id, UiUpdatePlanEditable props, boolean patch) {
    final DownloadPlan plan = loadPlan(id);
    final KcUser user = securityService.currentUser();
    final ZoneId timeZone = user.timeZone();
    // The snapshot is taken before any setter runs; taking it later would produce an empty diff
    // and no audit line.
    final UiUpdatePlanEditable diffBase = new UiUpdatePlanEditable(plan, timeZone);

    if (!patch || props.getName() != null) {
      plan.setName(props.getName());
    }
    if (props.getVisible() != null) {
      plan.setVisible(props.getVisible());
    }
    if (props.getEnabled() != null) {
      plan.setEnabled(props.getEnabled());
    }
    // startsAt is a local date-time read in the current user's time zone.
    if (props.getStartsAt() != null) {
      plan.setDownloadTime(DateTimeUtils.toOffsetDateTime(props.getStartsAt(), timeZone));
    }

    if (ACTIONS.isInfoEnabled()) {
      // Compares the edited view with the snapshot; a blank diff means no field changed, and
      // nothing is logged.
      String diff = LoggerUtils.makeObjectDiff(new UiUpdatePlanEditable(plan, timeZone), diffBase);
      if (StringUtils.isNotBlank(diff)) {
        ACTIONS.info("User {} has changed properties of {}; {}", LoggerUtils.log(user), LoggerUtils.log(plan), diff);
      }
    }
    return new UiUpdatePlanEditable(plan, timeZone);
  }

  /**
   * A missing id yields EntityNotAvailableException with NOT_FOUND, and the plan's area is then
   * passed to the area access check, so every endpoint taking a plan id goes through both steps.
   */
  private DownloadPlan loadPlan(int id) {
    DownloadPlan plan = downloadPlanRepo.findById(id).orElseThrow(() -> new EntityNotAvailableException(HttpStatus.NOT_FOUND));
    entityLoader.checkAreaAccessForCurrentUser(plan.getArea());
    return plan;
  }

}
