/*
 * Serves the REST API for a single PDM and the records hanging off it: properties, runtime and
 * connection state, open and historic status messages, payments, printer paper supply, revenue,
 * hardware components, firmware update history and remote actions. Most endpoints first resolve
 * the PDM through the secure entity loader and then map repository or service data into Ui*
 * transfer objects. Writing endpoints record who did what on the audit action logger and, where
 * the area's data changes, publish an AreaUpdatedEvent. Several read endpoints time their steps
 * with a stop watch and expose the timings as a Server-Timing header to server-monitor users only.
 */
package de.melnoto.pcon.ui.controllers.pdm;

import static de.melnoto.pcon.core.consts.AppConst.LIMIT_PAPER_ROLE_CHANGED;
import static de.melnoto.pcon.core.consts.AppConst.REVENUE_PAYMENT_REASONS;
import static de.melnoto.pcon.features.bonus.utils.JsonUtils.readValue;
import static de.melnoto.pcontrol.utils.DateTimeUtils.toLocalDateTime;
import static de.melnoto.pcontrol.utils.LoggerUtils.formatObjectDiff;
import static de.melnoto.pcontrol.utils.LoggerUtils.log;
import static de.melnoto.pcontrol.utils.LoggerUtils.makeObjectDiff;
import static java.lang.Math.max;
import static java.util.Objects.nonNull;
import static java.util.Objects.requireNonNullElse;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.google.common.base.Stopwatch;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.cash_box.CashBoxMonitorService;
import de.melnoto.pcon.core.consts.AppConst;
import de.melnoto.pcon.core.events.AreaUpdatedEvent;
import de.melnoto.pcon.core.open_messages.OpenMessagesService;
import de.melnoto.pcon.core.open_messages.OpenMessagesService.SolveMessageResult;
import de.melnoto.pcon.core.printer_monitor.PrinterService;
import de.melnoto.pcon.core.remote_actions.RemoteActionService;
import de.melnoto.pcon.core.runtime_monitor.AliveMonitorService;
import de.melnoto.pcon.core.runtime_monitor.PdmRuntimeService;
import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.CashBoxLevel;
import de.melnoto.pcon.model.PaperRole;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmHwStatus;
import de.melnoto.pcon.model.PdmRuntimeMonitor;
import de.melnoto.pcon.model.RemoteAction;
import de.melnoto.pcon.model.RemoteActionState;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.model.download.DownloadEntry;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.AreaRepository;
import de.melnoto.pcon.repositories.PaymentTransactionRepository;
import de.melnoto.pcon.repositories.PdmHwDevicesRepository;
import de.melnoto.pcon.repositories.PdmHwStatusRepository;
import de.melnoto.pcon.repositories.RtpSessionRepository;
import de.melnoto.pcon.repositories.StatusMessageRepository;
import de.melnoto.pcon.repositories.ZoneRepository;
import de.melnoto.pcon.repositories.fw_update.DownloadEntryRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcon.ui.controllers.model.UiChartCollector;
import de.melnoto.pcon.ui.controllers.model.UiChartCollector.ChartData;
import de.melnoto.pcon.ui.controllers.model.UiMoney;
import de.melnoto.pcon.ui.controllers.model.UiPdm;
import de.melnoto.pcon.ui.controllers.model.UiPdmProperties;
import de.melnoto.pcon.ui.controllers.model.UiPdmWithIssue;
import de.melnoto.pcon.ui.controllers.model.UiStatusMessage;
import de.melnoto.pcon.ui.controllers.reports.revenue.RevenueReportService;
import de.melnoto.pcon.ui.data_tables.DataTableResponse;
import de.melnoto.pcon.ui.data_tables.StatusRequest;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.StopWatch;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * This controller serves one PDM and it's relations, like messages, payment information, updates,
 * etc.
 */
@RestController
@RequestMapping(path = "/api/pcon/ui/pdms")
class PdmController {
    /**
     * Seconds added per queued remote action when estimating execution time. For example, three
     * queued actions put the estimate 90 seconds after the next keep-alive.
     */
    private static final long REMOTE_ACTION_EXECUTION_TIME = 30;
    private static final Logger logger = LoggerFactory.getLogger(PdmController.class);
    /**
     * Audit logger for user actions such as message confirmation, property changes and remote
     * action scheduling, kept apart from the technical logger above.
     */
    private static final Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");
    
    /**
     * Injected by the container rather than the constructor. It is used for the bulk JPQL cleanup
     * after a PDM delete and for finding remote actions by id.
     */
    @PersistenceContext private EntityManager entityManager;
    
    private final ObjectMapper objectMapper;
    private final SecurityService securityService;
    private final I18nService i18n;
    private final RevenueReportService revenueReportSerivice;
    private final AliveMonitorService aliveMonitorService;
    private final PrinterService printerService;
    private final RemoteActionService remoteActionService;
    private final SecureEntityLoaderService entityLoader;
    private final OpenMessagesService openMessageService;
    private final PaymentTransactionRepository paymentTransactionRepo;
    private final StatusMessageRepository statusMessageRepository;
    private final PdmHwDevicesRepository hwDeviceRepo;
    private final PdmHwStatusRepository hwStatusRepo;
    private final CashBoxMonitorService cashBoxLevelService;
    private final DownloadEntryRepository downloadEntryRepo;
    private final PdmRuntimeService pdmRuntimeService;
    private final RtpSessionRepository rtpSessionRepo;
    private final PdmRepository pdmRepo;
    private final ZoneRepository zoneRepo;
    private final AreaRepository areaRepo;
    private final ApplicationEventPublisher applicationEventPublisher;
    private static final String SERVER_TIMING = "Server-Timing";
    
    public PdmController(
            ObjectMapper objectMapper,
            SecurityService securityService,
            I18nService i18n,
            RevenueReportService revenueReportSerivice,
            AliveMonitorService aliveMonitorService,
            PrinterService printerService,
            RemoteActionService remoteActionService,
            SecureEntityLoaderService entityLoader,
            OpenMessagesService openMessageService,
            PaymentTransactionRepository paymentTransactionRepo,
            StatusMessageRepository statusMessageRepository,
            PdmHwDevicesRepository hwDeviceRepo,
            PdmHwStatusRepository hwStatusRepo,
            CashBoxMonitorService cashBoxLevelService,
            DownloadEntryRepository downloadEntryRepo,
            PdmRuntimeService pdmRuntimeService,
            RtpSessionRepository rtpSessionRepo,
            PdmRepository pdmRepo,
            ZoneRepository zoneRepo,
            AreaRepository areaRepo,
            ApplicationEventPublisher applicationEventPublisher) {
        this.objectMapper = objectMapper;
        this.securityService = securityService;
        this.i18n = i18n;
        this.revenueReportSerivice = revenueReportSerivice;
        this.aliveMonitorService = aliveMonitorService;
        this.printerService = printerService;
        this.remoteActionService = remoteActionService;
        this.entityLoader = entityLoader;
        this.openMessageService = openMessageService;
        this.paymentTransactionRepo = paymentTransactionRepo;
        this.statusMessageRepository = statusMessageRepository;
        this.hwDeviceRepo = hwDeviceRepo;
        this.hwStatusRepo = hwStatusRepo;
        this.cashBoxLevelService = cashBoxLevelService;
        this.downloadEntryRepo = downloadEntryRepo;
        this.pdmRuntimeService = pdmRuntimeService;
        this.rtpSessionRepo = rtpSessionRepo;
        this.pdmRepo = pdmRepo;
        this.zoneRepo = zoneRepo;
        this.areaRepo = areaRepo;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Turns an EntityNotAvailableException raised in any handler of this controller into a
     * response carrying the exception's own message and HTTP status, instead of a generic error
     * page.
     */
    @ExceptionHandler(value = EntityNotAvailableException.class)
    public ResponseEntity<String> handleEntityLoadException(EntityNotAvailableException ex) {
        return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
    }

    /**
     * Returns the basic view of one PDM. Access checks are left to the entity loader, so a PDM the
     * loader refuses never reaches the UiPdm mapping.
     */
    @GetMapping(path = "{id}")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public UiPdm getPdm(@PathVariable("id") int pdmId) {
        Pdm pdm = entityLoader.loadPdm(pdmId);
        return new UiPdm(pdm);
    }

    /**
     * Deletes a PDM only when nothing still points at it; otherwise it deletes nothing and returns
     * the blocking issues. In both cases the response is a normal 200 body, so callers must
     * inspect the issues to know whether the delete happened.
     */
    @DeleteMapping(path = "{id}")
    @PreAuthorize("hasRole('ROLE_PCON_PDM_DELETE')")
    @Transactional
    public UiDeleteBlockingIssues deletePdm(
            @PathVariable("id") int pdmId) {
        Pdm pdm = entityLoader.loadPdm(pdmId);
        // The zone is captured before the delete so its area id can still be read for the
        // AreaUpdatedEvent afterwards.
        Zone owningZone = pdm.getZone();
        UiDeleteBlockingIssues result = new UiDeleteBlockingIssues();
        // A forwarding rule of the PDM's area blocks the delete when its PDM number list contains
        // this PDM's number. A null number list is read as empty, so rules without numbers never
        // block.
        List<UiDeleteBlockingItem> affectedForwardings = pdm.getZone().getArea().getFrowardingRules()
            .stream()
            .filter(r -> requireNonNullElse(r.getPdmNumbers(), List.of()).contains(pdm.getNumber()))
            .map(UiDeleteBlockingItem::new).toList();
        result.setForwardings(affectedForwardings);
        
        // Each download plan with an entry for this PDM blocks once. distinct() collapses several
        // entries of the same plan, which relies on UiDeleteBlockingItem's equality.
        List<UiDeleteBlockingItem> affectedPlans = downloadEntryRepo.planedForPdm(pdm).stream()
        		.map(de -> new UiDeleteBlockingItem(de.getPlan()))
        		.distinct()
        		.toList();
        result.setPlans(affectedPlans);
        
        // Any forwarding or plan issue returns before pdmRepo.delete, so the PDM and all related
        // data stay untouched.
        if(result.hasIssue()) return result;
        if(logger.isInfoEnabled()) logger.info("The {} will be deleted.", log(pdm));
        pdmRepo.delete(pdm);
        
        // Delete possible download plans that are left.
        int deletedRecordsCount = entityManager.createQuery("DELETE DownloadPlan dp WHERE (SELECT COUNT(*) FROM DownloadEntry de WHERE de.plan = dp) = 0")
        		.executeUpdate();
        if(0 < deletedRecordsCount) 
        	logger.debug("Deleted {} orphaned download plans.", deletedRecordsCount);
        
        // Delete possible payment sessions that are left. 
        var orphanedRtpIds = rtpSessionRepo.findOrphanedIds();
        // Skipping the call on an empty id list avoids issuing a delete with an empty IN clause.
        if(!orphanedRtpIds.isEmpty()) {
        	
        	deletedRecordsCount = rtpSessionRepo.deleteByIdIn(orphanedRtpIds);
        	if(0 < deletedRecordsCount)
        		logger.debug("Deleted {} orphaned RTP sessions.", deletedRecordsCount);
        }
        logger.debug("The PDM is successfully removed.");
        // Listeners are told that one area changed, using the id captured before the delete, so
        // area-level views can refresh without the removed PDM.
        applicationEventPublisher.publishEvent(AreaUpdatedEvent.oneArea(this, owningZone.getArea().getId()));
        return result;
    }

    @GetMapping("{id}/properties")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public ResponseEntity<UiPdmProperties> getPdmProperties(
            @PathVariable("id") int pdmId) {
        Pdm pdm = entityLoader.loadPdm(pdmId);
        return new ResponseEntity<>(new UiPdmProperties(pdm), HttpStatus.OK);
    }

    /**
     * Updates the editable properties of a PDM. The new zone must exist (404 otherwise) and must
     * belong to the PDM's current area (400 otherwise), so a PDM can never move to another area
     * here.
     */
    @PutMapping("{id}/properties")
    @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
    @Transactional
    public UiPdmProperties setPdmProperties(@PathVariable("id") int pdmId,
            @RequestBody UiPdmProperties uiProperties, KcUser user) {

        Pdm pdm = entityLoader.loadPdm(pdmId);

        Zone newZone = zoneRepo.findById(uiProperties.getParkingZone())
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "Zone id " + uiProperties.getParkingZone() + " does not exist."));
        
        // Areas are compared with Objects.equals, so two null areas also count as equal.
        if(Objects.equals(newZone.getArea(), pdm.getZone().getArea()) == false) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Zone "+uiProperties.getParkingZone() + " does not belong to the same Area");
        }
        
        // Perform data change
        try {

            // Format the result as an object diff

            // If there are no significant changes we are done here.            
            UiPdmProperties uiBaseProperties = new UiPdmProperties(pdm);
            // The diff is taken between the request and the PDM's current properties. An empty
            // diff means nothing is written or audited, but the event is still published and the
            // current properties are returned.
            String objChanges = makeObjectDiff(uiProperties, uiBaseProperties);
            if(!objChanges.isEmpty()) {
                
                // Log the action
                if(actionLogger.isInfoEnabled()) {
                    // The audit entry is written before the setters run, so it records the change
                    // even if a later step such as coordinate parsing fails and rolls the
                    // transaction back.
                    actionLogger.info(formatObjectDiff(user, log(pdm), objChanges));
                }
                
                pdm.setName(uiProperties.getName());
                // Blank or whitespace-only phone numbers are stored as null rather than as an
                // empty string.
                String phoneNumber = StringUtils.trimToNull(uiProperties.getPhoneNumber());
                pdm.setPhoneNumber(phoneNumber);
                pdm.setZone(newZone);
                
                // A blank location clears both coordinates. Otherwise parseCoordinates throws on
                // unusable input, which the catch below turns into a 400.
                UiGeoCoordinates geo = parseCoordinates(uiProperties.getGeoLocation());
                if(geo != null) {
                    pdm.setLatitude(geo.latitude());
                    pdm.setLongitude(geo.longitude());
                } else {
                    pdm.setLatitude(null);
                    pdm.setLongitude(null);
                }
                
                pdm.setOpMode(uiProperties.getOpMode());
                pdm.setTaxBpdn(uiProperties.getTaxBpdn());
                pdm.setTaxEdid(uiProperties.getTaxEdid());
            }
        } catch(RuntimeException e) {
            // Every RuntimeException raised inside the try block is reported as a 400 with the
            // coordinate message, whatever its cause.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "GEO coordinates culdn't be parsed.", e);
        }
        // The event carries the area of the PDM's zone after the update; since the zone must stay
        // in the same area, this is the area it already had.
        applicationEventPublisher.publishEvent(AreaUpdatedEvent.oneArea(this, pdm.getZone().getArea().getId()));
        return new UiPdmProperties(pdm);
    }

    /**
     * Returns power readings for every caller, and cash box contents only for economists. Step
     * timings go into a Server-Timing header for server-monitor users.
     */
    @GetMapping("{id}/runtime")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public ResponseEntity<UiPdmRuntime> getRuntime(@PathVariable("id") int pdmId, KcUser user) {
        var sw = new StopWatch("pdm/runtime");
        sw.start("Load entity");
        Pdm pdm = entityLoader.loadPdm(pdmId);
        
        sw.switchTask("Power report");
        UiPdmRuntime pdmRuntime = new UiPdmRuntime();
        
        // Without a runtime monitor record the power part stays unset. A record without a power
        // time keeps its voltages but carries a null time.
        pdmRuntimeService.getLastMonitor(pdm).ifPresent(mon -> {
            
            // The stored offset time is moved to the same instant in the user's time zone before
            // the offset is dropped, so the wall-clock time matches what the user sees elsewhere.
            LocalDateTime time = Optional.ofNullable(mon.getPowerTime())
                    .map(t -> t.toZonedDateTime()
                            .withZoneSameInstant(user.timeZone())
                            .toLocalDateTime())
                    .orElse(null);
            pdmRuntime.setPower(new UiRuntimePower(time, mon.getPowerVoltage(),
                    mon.getPowMcsSol(), mon.getPowSvenIn(), mon.getPowSvenBat()));            
        });
        
        // Cash box levels are money amounts, so they are only loaded and filled in for economists;
        // other users get no coin or banknote values at all.
        if (user.hasRole(UserRole.ROLE_PCON_ECONOMIST)) {
            
            sw.switchTask("Cash box");
            List<CashBoxLevel> cashBoxLevels = this.cashBoxLevelService
                .findForPdms(List.of(pdm));

            // Levels are split by payment type into coins and banknotes, with one UiMoney per
            // level row, sorted by currency so several currencies appear in a stable order.
            List<UiMoney> coins = cashBoxLevels.stream()
                .filter(r -> PaymentType.COINS.equals(r.getPaymentType()))
                .map(r -> new UiMoney(r.getLevel(), r.getCurrency()))
                .sorted(Comparator.comparing(UiMoney::getCurrency))
                .toList();
            pdmRuntime.setCoinValue(coins);

            List<UiMoney> bankNotes = cashBoxLevels.stream()
                .filter(r -> PaymentType.BANK_NOTES.equals(r.getPaymentType()))
                .map(r -> new UiMoney(r.getLevel(), r.getCurrency()))
                .sorted(Comparator.comparing(UiMoney::getCurrency))
                .toList();
            pdmRuntime.setBanknoteValue(bankNotes);
        }
        // The watch is stopped before the response is built, so the header covers only entity and
        // report loading.
        sw.stop();
        var responseBuilder = ResponseEntity.ok();
        
        if(user.hasRole(UserRole.ROLE_GENERAL_SERVER_MONITOR)) {
            responseBuilder.header("Server-Timing", sw.toServerTiming());
        }
        
        return responseBuilder.body(pdmRuntime);
    }

    /**
     * Reports the network state and, in whole minutes, how long ago the PDM last sent a
     * keep-alive, a payment, a status and a service event.
     */
    @GetMapping("{id}/connection")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public ResponseEntity<UiPdmConnection> getConnection(@PathVariable("id") int pdmId, KcUser user) {
    	var sw = new StopWatch();
    	sw.start("Load PDM");
        Pdm pdm = entityLoader.loadPdm(pdmId);
        
        sw.switchTask("Runtime info");
        Optional<PdmRuntimeMonitor> runtimeInfo = aliveMonitorService.getRuntimeInfo(pdm);
        sw.stop();
        
        UiPdmConnection uiConnection = new UiPdmConnection();
        // Signal, network mode and login time are copied only when a runtime record exists. The
        // login time is converted only when present, so a null login leaves the field unset.
        runtimeInfo.ifPresent(r -> {
        	uiConnection.setSignal(r.getNetSignal());
        	uiConnection.setNetworkMode(r.getNetType());
        	if(r.getNetLogin() != null)
        		uiConnection.setNetworkLogin(toLocalDateTime(r.getNetLogin(), user.timeZone()));
        });
        
        // One "now" is taken for all four ages so they are measured against the same instant.
        OffsetDateTime now = OffsetDateTime.now();
        // Duration.toMinutes truncates, so a keep-alive 90 seconds ago is reported as 1 minute and
        // anything under a minute as 0. Each missing timestamp leaves its field unset.
        runtimeInfo.map(PdmRuntimeMonitor::getLastKeepAlive)
        		.map(t -> (int) Duration.between(t, now).toMinutes())
        		.ifPresent(uiConnection::setKeepAlive);
        runtimeInfo.map(PdmRuntimeMonitor::getPayTime)
        		.map(t -> (int) Duration.between(t, now).toMinutes())
        		.ifPresent(uiConnection::setPayment);
        runtimeInfo.map(PdmRuntimeMonitor::getStaTime)
        		.map(t -> (int) Duration.between(t, now).toMinutes())
        		.ifPresent(uiConnection::setStatus);
        runtimeInfo.map(PdmRuntimeMonitor::getLastService)
        		.map(s -> (int) Duration.between(s, now).toMinutes())
        		.ifPresent(uiConnection::setService);
        
        var responseBuilder = ResponseEntity.ok();
        if(user.hasRole(UserRole.ROLE_GENERAL_SERVER_MONITOR)) {
        	responseBuilder.header("Server-Timing", sw.toServerTiming());
        }
        
        return responseBuilder.body(uiConnection);
    }

    /**
     * Lists the open messages of one PDM as the current user may see them.
     */
    @GetMapping("{id}/msg/list")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public List<UiStatusMessage> getOpenMessages(@PathVariable("id") int pdmId, KcUser user) {
        Pdm pdm = entityLoader.loadPdm(pdmId);
        // The service answers per PDM; with a single PDM given, findAny picks that PDM's list. If
        // the map has no entry for it, an empty list is returned.
        return openMessageService.listUiOpenMessages(user, List.of(pdm)).values().stream()
                .findAny().orElse(List.of());
    }

    /**
     * Marks an open message of the PDM as solved by the user. The service result is mapped to an
     * HTTP status, and only a successful solve is audited.
     */
    @PostMapping("{id}/msg/solve/{msg}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> msgSolve(
            @PathVariable("id") int pdmId,
            @PathVariable("msg") short msgNr,
            KcUser user) {

        Pdm pdm = entityLoader.loadPdm(pdmId);
        // The message is addressed by its message number within the PDM, not by a database id.
        SolveMessageResult solveResult = openMessageService.solveMessage(pdm, msgNr, user);
        HttpStatus httpStatus = solveResultToHttpStatus(solveResult);

        // Audit logging
        if(HttpStatus.OK.equals(httpStatus) && actionLogger.isInfoEnabled()) {
            actionLogger.info("The {} has confirmed message '{}' for '{}'.",
                    log(user), msgNr, log(pdm));
        }
        
        return new ResponseEntity<>(httpStatus);
    }

    /**
     * Acquires an open message through the service, with the same status mapping and the same
     * audit rule as solving. Unlike solve, the user is not passed to the service; the user appears
     * only in the audit line.
     */
    @PostMapping("{id}/msg/acquire/{msg}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> msgAcquire(
            @PathVariable("id") int pdmId,
            @PathVariable("msg") short msgNr,
            KcUser user) {

        Pdm pdm = entityLoader.loadPdm(pdmId);
        SolveMessageResult solveResult = openMessageService.acquireMessage(pdm, msgNr);
        HttpStatus httpStatus = solveResultToHttpStatus(solveResult);

        // Audit logging
        if(HttpStatus.OK.equals(httpStatus) && actionLogger.isInfoEnabled()) {
            actionLogger.info("The {} has acquired message '{}' for '{}'.",
                    log(user), msgNr, log(pdm));
        }
        
        return new ResponseEntity<>(httpStatus);
    }

    /**
     * Releases a previously acquired message, with the same status mapping and the same OK-only
     * audit as solving.
     */
    @PostMapping("{id}/msg/release/{msg}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> msgRelease(
            @PathVariable("id") int pdmId,
            @PathVariable("msg") short msgNr,
            KcUser user) {

        Pdm pdm = entityLoader.loadPdm(pdmId);
        SolveMessageResult solveResult = openMessageService.releaseMessage(pdm, msgNr);
        HttpStatus httpStatus = solveResultToHttpStatus(solveResult);
        
        // Audit logging
        if(HttpStatus.OK.equals(httpStatus) && actionLogger.isInfoEnabled()) {
            actionLogger.info("The {} has released message '{}' for '{}'.",
                    log(user), msgNr, log(pdm));
        }
        
        return new ResponseEntity<>(httpStatus);
    }

    /**
     * Maps a message action result to a response status: DONE gives 200, NOT_OPEN gives 417,
     * LOCKED gives 423, and any other result gives 500.
     */
    private HttpStatus solveResultToHttpStatus(SolveMessageResult solveResult) {
        HttpStatus httpStatus;
        switch (solveResult) {
            case DONE:
                httpStatus = HttpStatus.OK;
                break;
            case NOT_OPEN:
                httpStatus = HttpStatus.EXPECTATION_FAILED;
                break;
            case LOCKED:
                httpStatus = HttpStatus.LOCKED;
                break;
            default:
                httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
                break;
        }
        return httpStatus;
    }

    /**
     * Estimates the receipt paper supply. It uses the last finished paper roll, or role, and the
     * current one when both exist, then falls back step by step for PDMs with less data. Reasons
     * for each fallback are appended to the Server-Timing header for monitor users.
     */
    @GetMapping("{id}/printer")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public ResponseEntity<UiPrinter> getPrinter(@PathVariable("id") int pdmId,
    		KcUser user) {
        // Collects short markers such as x-no-last-role that explain which fallback path was
        // taken. They are only ever sent in the header.
        var failureReason = new LinkedList<String>();
        StopWatch sw = new StopWatch("pdm/printer");
        sw.start("PDM load");
        Pdm pdm = entityLoader.loadPdm(pdmId);
        UiPrinter uiPrinter = new UiPrinter();
        
        sw.switchTask("Find last paper role");
        Optional<PaperRole> lastPaperRoleO = printerService.findLastPaperRole(pdm);
        
        sw.switchTask("Find this paper role");
        Optional<PaperRole> thisPaperRoleO = printerService.findCurrentPaperRole(pdm);        
        
        sw.stop();
        
        // The full estimate needs a previous roll that printed at least one ticket, which also
        // keeps the per-ticket division below from dividing by zero.
        if (lastPaperRoleO.isPresent() && lastPaperRoleO.get().getTickets() > 0) {

            PaperRole lastPaperRole = lastPaperRoleO.get();
            // This path expects a current roll whenever a previous one exists; without one,
            // orElseThrow raises NoSuchElementException.
            PaperRole thisPaperRole = thisPaperRoleO.orElseThrow();
            
            sw.start("Processing");
            uiPrinter.setLastPaperChange(i18n.toUserLocalDateTime(thisPaperRole.getInTime()));
            uiPrinter.setPrintedTickets(thisPaperRole.getTickets());

            double ticketLength = 0;
            // Average paper per ticket comes from the finished roll. For example, 3000 used over
            // 100 tickets gives 30 per ticket.
            ticketLength = lastPaperRole.getUsedLength() / lastPaperRole.getTickets();
            // The finished roll's lifetime in hours, from insertion to removal. For example,
            // 180000 seconds gives 50 hours, and 100 tickets over that gives 2 tickets per hour.
            double roleDurationInHours = Duration
                .between(lastPaperRole.getInTime(), lastPaperRole.getOutTime())
                .getSeconds() / (double) 3600;
            double ticketConsumtionPerHour = lastPaperRole.getTickets() / roleDurationInHours;

            // Remaining paper on the current roll is clamped at zero, so a used length above the
            // roll length shows no supply instead of a negative one.
            double remainingPaper = max(
                thisPaperRole.getRoleLength() - thisPaperRole.getUsedLength(),
                0f);

            // For example, a 6000 roll with 1500 used leaves 4500, which at 30 per ticket is 150
            // tickets.
            double remainingTickets = remainingPaper / ticketLength;
            uiPrinter.setRemainingTickets((long) remainingTickets);

            // The same example gives 100 * 4500 / 6000 = 75 percent.
            uiPrinter.setSupplyInPercent(
                (int) (100 * remainingPaper / thisPaperRole.getRoleLength()));

            double paperSupplyInHours = remainingTickets / ticketConsumtionPerHour;
            // The cast applies to the hours before the integer division, so 150 tickets at 2 per
            // hour is 75 hours and 75 / 24 = 3 days, with the remainder dropped.
            uiPrinter.setSupplyInDays((int) paperSupplyInHours / 24);
            // The daily rate is computed before the int cast drops the fraction:
            // 4.7 tickets per hour gives 112.8, shown as 112 per day.
            uiPrinter.setTicketConsumption((int) (ticketConsumtionPerHour * 24));
            sw.stop();
        } else {
        	failureReason.add("x-no-last-role");
        	// With no usable previous roll, consumption cannot be derived. Only the change time,
        	// the ticket count and the fill percentage of the current roll are shown.
        	if (thisPaperRoleO.isPresent()) {
        		PaperRole thisPaperRole = thisPaperRoleO.get();
        		
        		sw.start("Processing first role");
                uiPrinter.setLastPaperChange(i18n.toUserLocalDateTime(thisPaperRole.getInTime()));
                uiPrinter.setPrintedTickets(thisPaperRole.getTickets());
                uiPrinter.setSupplyInPercent(
                    (int) (100f * ((thisPaperRole.getRoleLength()
                    		- thisPaperRole.getUsedLength())
                    		/ thisPaperRole.getRoleLength())));                		
        		sw.stop();
        	} else {
        		// With no roll records at all, the last paper change is taken from status messages
        		// instead. The ticket count is derived from that time, and no supply estimate is
        		// given.
        		failureReason.add("x-no-this-role");
        		
        		sw.start("Processing old FW");
        		printerService.findLastPaperRoleChangeFromStatusMessages(pdm).ifPresentOrElse(lastPaperRoleChange -> {
        			uiPrinter.setLastPaperChange(i18n.toUserLocalDateTime(lastPaperRoleChange));
        			uiPrinter.setPrintedTickets(printerService.countPrintedTickets(pdm, lastPaperRoleChange));
        			// A change time in the future is still shown, but flagged in the header with
        			// its date for diagnosis.
        			if(lastPaperRoleChange.isAfter(OffsetDateTime.now())) 
        				failureReason.add("x-last-role-in-future-" + lastPaperRoleChange.toLocalDate().toString());
        		}, () -> failureReason.add("x-no-status-65-in-" + LIMIT_PAPER_ROLE_CHANGED.toDays() + "-days"));
        		sw.stop();
        	}
        }
        
        var responseBuilder = ResponseEntity.ok();
        
        if(user.hasRole(UserRole.ROLE_GENERAL_SERVER_MONITOR)) {
        	// The failure markers are joined onto the timing entries in the same header value,
        	// separated by commas.
        	responseBuilder.header("Server-Timing", sw.toServerTiming() + ", " +
        			failureReason.stream().collect(Collectors.joining(", ")));
        }
        
        return responseBuilder.body(uiPrinter);
    }

    /**
     * Builds a monthly revenue chart for economists, with one series per currency, over the months
     * before the current one.
     */
    @GetMapping("{id}/revenue")
    @PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
    @Transactional(readOnly = true)
    public ResponseEntity<ChartData> getIncome(@PathVariable("id") int pdmId) {
        
        var pdm = entityLoader.loadPdm(pdmId);
        
        YearMonth to = YearMonth.now();
        // The report spans from twelve months back up to the current month, while the enforced
        // categories below cover only the twelve months from "from" up to the month before "to".
        YearMonth from = to.minusMonths(12);
        
        Map<String, Map<YearMonth, BigDecimal>> result = 
            revenueReportSerivice.prepareMonthlySummaryByPaymentReasonReport(
                Set.of(pdm), REVENUE_PAYMENT_REASONS, from, to);
        
        DateTimeFormatter ymFormatter = DateTimeFormatter.ofPattern("yyyy/MM");
        // Months without a value in a series are filled with zero rather than left out.
        var chartData = new UiChartCollector<String, BigDecimal>(BigDecimal.ZERO);
        // Forcing the twelve category labels keeps the x-axis complete even when a currency had no
        // revenue in some months.
        chartData.enforceCategories(
            IntStream.rangeClosed(0, 11).mapToObj(i -> from.plusMonths(i)
                .format(ymFormatter)).toList());
        
        // The report is keyed by currency and then by month, so each currency becomes a chart
        // series and each month a category labelled yyyy/MM.
        for (var currencyEntry : result.entrySet()) {
            
            String currency = currencyEntry.getKey();
            Map<YearMonth, BigDecimal> data = currencyEntry.getValue();
            
            for (var dataEntry : data.entrySet()) {
                chartData.addValue(currency, dataEntry.getKey().format(ymFormatter), 
                    dataEntry.getValue());
            }
        }
        
        return new ResponseEntity<>(chartData.build(), HttpStatus.OK);
    }

    /**
     * Serves one page of the PDM's recent status messages for a data table. Support users see all
     * messages, others only the essential ones, and only messages within the history limit are
     * searched.
     */
    @PostMapping("{id}/statutes")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public DataTableResponse<UiStatusMessage> getStatusMessages(@PathVariable("id") int pdmId,
            @RequestBody StatusRequest filter, KcUser user) {
        var pdm = entityLoader.loadPdm(pdmId);
        boolean showAllStatusMessages = user.hasRole(UserRole.ROLE_PCON_SUPPORT);
        
        DataTableResponse<UiStatusMessage> result = new DataTableResponse<>();
        result.setDraw(filter.getDraw());

        // The table sends a row offset, which is turned into a page index. For example, start 20
        // with length 10 is page 2. A length of zero would make this division fail.
        int pageNr = filter.getStart() / filter.getLength();
        int pageLen = filter.getLength();
        
        List<Sort.Order> orders = new LinkedList<>();
        
        // Each requested order is matched by the column's name. Only alert, time and number
        // columns add sort orders; any other column is ignored.
        for(var dtOrderRule : filter.getOrder()) {
            if("alert".equals(filter.getColumns().get(dtOrderRule.column()).getName())) {
                if("asc".equals(dtOrderRule.direction()))
                    orders.add(Sort.Order.by("messageConfig.alertType"));
                else
                    orders.add(Sort.Order.desc("messageConfig.alertType"));
            }

            // Sorting by time adds the id in the same direction as a tie-breaker, so messages with
            // equal PDM time keep a stable order across pages.
            if("time".equals(filter.getColumns().get(dtOrderRule.column()).getName())) {
                if("asc".equals(dtOrderRule.direction())) {
                    orders.add(Sort.Order.by("pdmTime"));
                    orders.add(Sort.Order.by("id"));
                }
                else {
                    orders.add(Sort.Order.desc("pdmTime"));
                    orders.add(Sort.Order.desc("id"));
                }
            }

            if("number".equals(filter.getColumns().get(dtOrderRule.column()).getName())) {
                if("asc".equals(dtOrderRule.direction()))
                    orders.add(Sort.Order.by("messageConfig.number"));
                else
                    orders.add(Sort.Order.desc("messageConfig.number"));
            }
        }
        
        Pageable pageReq = PageRequest.of(pageNr, pageLen, Sort.by(orders));
        Slice<StatusMessage> statusSlice = null;
        
        // Messages older than the UI history limit are never returned, whatever page is requested.
        OffsetDateTime searchStart = OffsetDateTime.now().minus(AppConst.LIMIT_UI_PDM_HISTORY);
        if(showAllStatusMessages) {
            statusSlice = statusMessageRepository.sliceByPdmWithConfig(
                pdm, searchStart, pageReq);
        } else {
            statusSlice = statusMessageRepository.sliceByPdmWithConfigEssentialOnly(
                pdm, searchStart, pageReq);
        }
        
        // No total count query is run. The total is reported as the end of this page, plus one
        // when the slice has more rows. For example, start 20, length 10 and a further row give
        // 31, which lets the table offer a next page.
        int totalRecords = filter.getStart() + filter.getLength();
        if(statusSlice.hasNext()) totalRecords++;
        result.setRecordsTotal(totalRecords);
        result.setRecordsFiltered(totalRecords);

        List<UiStatusMessage> statuses = new LinkedList<>();
        for(var status : statusSlice) {
            
            UiStatusMessage sm = new UiStatusMessage();
            sm.setTime(toLocalDateTime(status.getPdmTime(), user.timeZone()));
            sm.setAlert(status.getMessageConfig().getAlertType());
            sm.setNumber(status.getMessageConfig().getNumber().shortValue());
            // The reason column holds JSON text, parsed into a tree so the client receives
            // structured data rather than an escaped string.
            sm.setReason(readValue(status.getReason(), JsonNode.class));
            
            statuses.add(sm);
        }
        result.setData(statuses);
        return result;
    }

    /**
     * Serves one page of the PDM's payments, newest first, with the same offset-to-page mapping
     * and estimated total as the status message table.
     */
    @PostMapping("{id}/payments")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public ResponseEntity<DataTableResponse<UiPaymentMessage>> getPaymentMessags(@PathVariable("id") int pdmId,
            @RequestBody StatusRequest filter, KcUser user) {
                
        Pdm pdm = entityLoader.loadPdm(pdmId);
        
        // Sorting is fixed to descending PDM time; the table's own order request is not used here.
        Pageable pageReq = PageRequest.of(filter.getStart() / filter.getLength(), 
            filter.getLength(), Sort.by(Sort.Order.desc("id.pdmTime")));
        
        OffsetDateTime searchFrom = OffsetDateTime.now().minus(AppConst.LIMIT_UI_PDM_HISTORY);

        Slice<PaymentTransaction> dbPaymentSlice = paymentTransactionRepo
            .findByIdPdmAndIdPdmTimeAfter(pdm, searchFrom, pageReq);
        
        DataTableResponse<UiPaymentMessage> result = new DataTableResponse<>();
        result.setDraw(filter.getDraw());
        int recordsTotal = filter.getStart() + filter.getLength();
        if(dbPaymentSlice.hasNext())
            recordsTotal += 1;
        result.setRecordsTotal(recordsTotal);
        result.setRecordsFiltered(recordsTotal);
        
        List<UiPaymentMessage> payments = new LinkedList<>();
        // Only economists see amounts, shown as the plain decimal followed by the currency, for
        // example "2.50 EUR". Everyone else gets a null amount but still sees the time and payment
        // type.
        boolean userIsEconomist = user.hasRole(UserRole.ROLE_PCON_ECONOMIST);
        for(var payment : dbPaymentSlice) {
            UiPaymentMessage pm = new UiPaymentMessage();
            pm.setTime(toLocalDateTime(payment.getId().getPdmTime(), user.timeZone()));
            pm.setPaymentType(payment.getPaymentType());
            if(userIsEconomist) {
                BigDecimal amount = payment.getAmount();
                pm.setAmount(amount.toPlainString() + " " + payment.getCurrency());
            } else { // Do not show the value to non-economists
                pm.setAmount(null);
            }
            payments.add(pm);
        }
        
        result.setData(payments);
        return new ResponseEntity<>(result, HttpStatus.OK);
    }    
    
    /**
     * Groups the PDM's hardware components into a nested map: device name, then part name, then
     * property name and value, returned as JSON.
     */
    @GetMapping("{id}/components")
    @PreAuthorize("isAuthenticated()")
    @Transactional(readOnly = true)
    public ResponseEntity<Map<String, Map<String, Map<String, Object>>>> getComponents(@PathVariable("id") int pdmId) {
        Pdm pdm = entityLoader.loadPdm(pdmId);
        
        var devices = hwDeviceRepo.findByPdm(pdm);
        
        // The anonymous subclass keeps the generic map type, so the stored JSON object is read as
        // a string-keyed map.
        var jacksonTypeReference = new TypeReference<HashMap<String,Object>>() {};
        var result = new HashMap<String, Map<String, Map<String, Object>>>();
        for(var hwComp : devices) {
        	
        	// Several components with the same device name share one device map, and parts with
        	// the same JSON name share and merge one property map.
        	var deviceMap = result.computeIfAbsent(hwComp.getDeviceName(), s -> new HashMap<>());
        	var partMap = deviceMap.computeIfAbsent(hwComp.getPart().jsonName(), s -> new HashMap<>());
        	
        	if(hwComp.getProperties() != null) {
        		try {
        			HashMap<String,Object> dbJsonData = objectMapper
        					.readValue(hwComp.getProperties(), jacksonTypeReference);
        			partMap.putAll(dbJsonData);
        		} catch(JacksonException e) {
        			logger.debug("Cannot read properties of device {} of {}", hwComp.getDeviceName(), log(pdm));
        		}
        	}
        	
        	// The model is written after the JSON merge, so it always replaces any "name" taken
        	// from the stored properties.
        	partMap.put("name", hwComp.getModel());
        	
        	// Version and serial number from the columns only fill gaps: values already present in
        	// the stored JSON under "ver" or "sn" take precedence.
        	if(nonNull(hwComp.getVersion()) && partMap.containsKey("ver") == false)
        		partMap.put("ver", hwComp.getVersion());
        	if(nonNull(hwComp.getSerialNumber()) && partMap.containsKey("sn") == false)
        		partMap.put("sn", hwComp.getSerialNumber());
        }
                
        return ResponseEntity.ok()
        	.contentType(MediaType.APPLICATION_JSON)
        	.body(result);
    }

    /**
     * Returns the raw stored hardware status JSON of the PDM for support users, or an empty JSON
     * object when none is stored.
     */
    @GetMapping("{id}/hw-runtime")
    @PreAuthorize("hasRole('ROLE_PCON_SUPPORT')")
    @Transactional(readOnly = true)
    public ResponseEntity<String> getHwRuntime(@PathVariable("id") int pdmId) {
        Pdm pdm = entityLoader.loadPdm(pdmId);
        
        return ResponseEntity.ok()
        	.contentType(MediaType.APPLICATION_JSON)
        	.body(hwStatusRepo.findByPdm(pdm).map(PdmHwStatus::getStatus).orElse("{}"));
    }

    /**
     * Lists the names of the tariffs attached to the PDM, in the order the entity returns them.
     */
    @GetMapping("{id}/tariffs")
    @Transactional(readOnly = true)
    public List<String> getTariffs(@PathVariable("id") int pdmId) {
        return entityLoader.loadPdm(pdmId)
            .getTariffInfos().stream()
            .map(TariffInfo::getName).toList();
    }

    /**
     * Lists the PDM's firmware download history, newest first, with user names resolved for
     * display.
     */
    @GetMapping("{id}/updates")
    @PreAuthorize("hasRole('ROLE_PCON_SOFTWARE_MANAGE')")
    @Transactional(readOnly = true)
    public List<UiPdmUpdate> getUpdateHistory(@PathVariable("id") int pdmId, KcUser user) {
        Pdm pdm = entityLoader.loadPdm(pdmId);
        
        // An entry's time is its activation confirmation, else its download confirmation, else its
        // plan's download time. Entries with none of these get OffsetDateTime.MIN and so sort last
        // once the order is reversed.
        Function<DownloadEntry, OffsetDateTime> timeExtractor = e -> 
            Optional.ofNullable(e.getActivationConfirmation()).or(
                () -> Optional.ofNullable(e.getDownloadConfirmation())).or(
            () -> Optional.ofNullable(e.getPlan().getDownloadTime()))
            .orElseGet(() -> OffsetDateTime.MIN);
        
        // One resolver is created per request and shared by all entries.
        KeycloakUserResolver userResolver = securityService.createUserResolver();
        
        return downloadEntryRepo.historyForPdm(pdm)
            .stream().sorted(Comparator.comparing(timeExtractor).reversed())
            .map(de -> new UiPdmUpdate(de, user.timeZone(), userResolver))
            .toList();
    }

    /**
     * Lists the remote actions of the PDM in the user's time zone, with the keep-alive lookup and
     * user resolver passed in so each UiRemoteAction can fill in timing and user details.
     */
    @GetMapping("{id}/actions")
    @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
    @Transactional(readOnly = true)
    public ResponseEntity<Collection<UiRemoteAction>> getRemoteActions(
            @PathVariable("id") int pdmId, KcUser user) {
        Pdm pdm = entityLoader.loadPdm(pdmId);
        List<RemoteAction> actions = remoteActionService.list(pdm);
		
		KeycloakUserResolver userResolver = securityService.createUserResolver();
		List<UiRemoteAction> uiActions = actions.stream()
				.map(ra -> new UiRemoteAction(ra,
						user.timeZone(),
						aliveMonitorService::getNextKeepAlive,
						userResolver))
				.toList();
        return new ResponseEntity<>(uiActions, HttpStatus.OK);
    }

    /**
     * Schedules a remote action with the given code and parameters and returns it with status 201.
     * When the next keep-alive is known, an estimated execution time is included.
     */
    @PostMapping("{id}/actions")
    @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
    @Transactional
    public ResponseEntity<UiRemoteAction> postRemoteAction(@PathVariable("id") int pdmId,
            @RequestBody UiRemoteActionRequest actionRequest, KcUser user) {
        Pdm pdm = entityLoader.loadPdm(pdmId);
        
        // Add the scheduled remote action
        RemoteAction ra = remoteActionService.add(pdm, user, actionRequest.getCode(),
                actionRequest.getParameters());
        
        // Provide additional details if possible.
        KeycloakUserResolver userResolver = securityService.createUserResolver();
		UiRemoteAction uiRemoteAction = new UiRemoteAction(ra,
				user.timeZone(),
				aliveMonitorService::getNextKeepAlive,
				userResolver);
        // The estimate assumes queued actions run one after another from the next keep-alive. For
        // example, a queue of 4 gives keep-alive plus 4 * 30 = 120 seconds.
        aliveMonitorService.getNextKeepAlive(pdm).ifPresent(nextKeepAlive -> {
            if(nextKeepAlive != null) {
                int nrOfScheduledActions = remoteActionService.executionQueueLength(pdm);
                OffsetDateTime expectedExec = nextKeepAlive.plusSeconds(
                    nrOfScheduledActions * REMOTE_ACTION_EXECUTION_TIME);
                uiRemoteAction.setExecDate(i18n.toUserLocalDateTime(expectedExec));
            }
        });
        
        // Audit logging
        if(actionLogger.isInfoEnabled()) {
            // The audit entry is written after scheduling, so it names the code the service
            // stored.
            actionLogger.info("The {} scheduled remote action {} for {}.",
                    log(user), ra.getCode(), log(pdm));
        }
        
        return new ResponseEntity<>(uiRemoteAction, HttpStatus.CREATED);
    }

    /**
     * Deletes a remote action by its own id rather than by PDM id, so the PDM and access checks
     * come from the action itself.
     */
    @DeleteMapping("/actions/{id}")
    @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
    @Transactional
    public ResponseEntity<UiRemoteAction> deleteRemoteAction(@PathVariable("id") int actionId, KcUser user) {
        RemoteAction ra = entityManager.find(RemoteAction.class, actionId);
        // A missing action answers 410, an action without a PDM answers 404, and a PDM the user
        // may not access answers 403. Only then is anything removed.
        if(ra == null) return new ResponseEntity<>(HttpStatus.GONE);
        
        Pdm pdm = ra.getPdm();
        
        if(pdm == null) return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        
        if(securityService.deniedFor(pdm))
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        
        // Log the deletion
        if(ra.getState() == RemoteActionState.SCHEDULED
        		&& actionLogger.isInfoEnabled()) {
            // Only removing a still scheduled action is audited as un-scheduling. Actions in other
            // states are removed without an audit entry.
            actionLogger.info("The {} un-scheduled remote action {} for {}.",
            		log(user), ra.getCode(), log(pdm));
        }
        
        remoteActionService.remove(ra);
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }
    
    /**
     * Collects every PDM in the user's areas that has open messages. Each PDM carries its messages
     * and the most severe alert, and the response always includes a Server-Timing header with
     * entity and alert durations.
     */
    @Transactional(readOnly = true)
    @GetMapping(path = "/issues")
    public ResponseEntity<Collection<UiPdmWithIssue>> getPdmsWithIssue(KcUser user) {
    	var serverTimingHeader = new StringBuilder();
    	var stopWatch = Stopwatch.createStarted();
    	List<Area> userAreas = areaRepo.findAllById(user.areaIds());
    	// A user without areas gets an empty result at once, so no PDM or message queries run.
    	if(userAreas.isEmpty()) {
    		return ResponseEntity.ok().body(Set.of());
    	}
    	List<Pdm> pdms = pdmRepo.findByArea(userAreas);
    	
    	serverTimingHeader.append("entities;dur=" + stopWatch.stop().elapsed(TimeUnit.MILLISECONDS));
    	
    	var result = new HashMap<Integer, UiPdmWithIssue>();
    	stopWatch = Stopwatch.createStarted();
        // Only PDMs present as keys in the service's map make it into the result, so the map
        // decides which PDMs count as having issues.
        Map<Pdm, List<UiStatusMessage>> pdmsWithOpenMessages = openMessageService
                .listUiOpenMessages(user, pdms);
        pdmsWithOpenMessages.forEach((pdm, stat) -> {

            UiPdmWithIssue uiPdm = new UiPdmWithIssue(pdm);
            uiPdm.setOpenMessages(stat);
            // The highest alert ordinal among the open messages is chosen, so severity follows the
            // declaration order of AlertType. A PDM with an empty message list keeps its alert
            // unset.
            stat.stream()
                .mapToInt(s -> s.getAlert().ordinal())
                .reduce(Integer::max)
                .ifPresent(a -> uiPdm.setAlert(AlertType.values()[a]));
            // Results are keyed by PDM id, so each PDM appears once in the returned collection.
            result.put(uiPdm.getId(), uiPdm);
        });
    	serverTimingHeader.append(",alerts;dur=" + stopWatch.stop().elapsed(TimeUnit.MILLISECONDS));
        return ResponseEntity.ok()
        		.header("Server-Timing", serverTimingHeader.toString())
        		.body(result.values());        		

    }
    
   	/**
	 * Converts the {@code String} value to {@code UiGeoCoordinates}.
	 * 
	 * @param uiCoordinates The user supplied string
	 * @return The parsed coordinates or {@code null} if the string is blank.
	 */
	private UiGeoCoordinates parseCoordinates(String uiCoordinates) {
		
	    if(isBlank(uiCoordinates)) {
	        return null;
	    }
		
		// A number is an optional minus sign and digits, optionally followed by a dot or comma and
		// more digits. For example, "52,52 13,40" yields "52,52" and then "13,40".
		Pattern pNumber = Pattern.compile("-?\\d+([\\.,]\\d+)?");
		Matcher m = pNumber.matcher(uiCoordinates);
		// The first two numbers found are taken as latitude and longitude, in that order; any
		// further numbers in the string are ignored.
		m.find();
		String sLat = m.group(0);
		m.find();
		String sLon = m.group(0);
		
		// Allow German format too.
		sLat = sLat.replace(',', '.');
		sLon = sLon.replace(',', '.');
		UiGeoCoordinates geo = new UiGeoCoordinates(Double.parseDouble(sLat),
		    Double.parseDouble(sLon));

		// Both values are checked against the same [-180, 180] range. Out-of-range input throws,
		// which setPdmProperties reports as a 400.
		if(geo.latitude() < -180 || geo.latitude() > 180
        		|| geo.longitude() < -180 || geo.longitude() > 180)
        	throw new RuntimeException("Latitude and longitude has to be in range [-180, 180]. Was " +
        			geo.latitude() + ", " + geo.longitude() + ".");
		return geo;
	}
}
