/*
 * Tracks whether each PDM is online, using the times of its last keep-alive, payment, status,
 * clearing and system messages stored in a PdmRuntimeMonitor. Message handlers get a monitor from
 * provideRuntimeMonitor and stamp those times through the recieved and update methods. At startup,
 * init sets every online state to null and clears the keep-alive times. Each scheduled
 * evaluateAliveStatus run then moves monitors between online and offline with repository queries
 * and writes an artificial status message for each transition. Last, it sets null-state monitors
 * with recent contact online again, without a message.
 */
package de.melnoto.pcon.core.runtime_monitor;

import de.melnoto.pcon.core.consts.StatusConst;
import de.melnoto.pcon.core.services.pdm_in.StatusMessageService;
import de.melnoto.pcon.model.AccuLevel;
import de.melnoto.pcon.model.NetworkType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmRuntimeMonitor;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcontrol.utils.JpaUtils;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

@Service
public class AliveMonitorService {
    private static final Logger log = LoggerFactory.getLogger(AliveMonitorService.class);

    private final AliveMonitorProperties aliveMonitorProperties;

    private final PlatformTransactionManager txManager;

    private final PdmRuntimeMonitorRepository runtimeRepo;

    private final StatusMessageService statusMessageService;

    private final ObjectMapper objectMapper;

    private final PdmRepository pdmRepo;

    /**
     * @param aliveMonitorProperties
     * @param txManager
     * @param runtimeRepo
     * @param statusMessageService
     * @param objectMapper
     * @param pdmRepo
     */
    AliveMonitorService(AliveMonitorProperties aliveMonitorProperties, PlatformTransactionManager txManager,
            PdmRuntimeMonitorRepository runtimeRepo, StatusMessageService statusMessageService,
            ObjectMapper objectMapper, PdmRepository pdmRepo) {
        this.aliveMonitorProperties = aliveMonitorProperties;
        this.txManager = txManager;
        this.runtimeRepo = runtimeRepo;
        this.statusMessageService = statusMessageService;
        this.objectMapper = objectMapper;
        this.pdmRepo = pdmRepo;
    }

    /**
     * When PCon is starting all previously stored "online"-states are resetted. As soon 
     * a keep-alive- or status-messages is received by a PDM then the "online"-state is
     * changed.
     */
    public void init() {
        // The reset runs in its own programmatic transaction so that a failure can be caught here.
        // If the database is read-only, it only logs a warning and startup continues; any other
        // exception propagates.
        try {
            new TransactionTemplate(txManager).execute(status -> {
                // Setting online to null rather than false keeps these monitors out of both
                // transition queries, which require online true or false, until markWakingUp sees
                // fresh contact.
                runtimeRepo.resetAliveStatusForOnline();
                // With the keep-alive time cleared, only payment, status and clearing times count
                // as contact in the queries until a new keep-alive arrives, and getNextKeepAlive
                // returns empty meanwhile.
                runtimeRepo.resetLastKeepAlive();
                return null;
            });
        } catch (Exception e) {
            if (JpaUtils.isReadOnlyTransactionViolation(e)) {
                log.warn("Database is in read-only mode. Alive status was not reset.");
            } else {
                throw e;
            }
        }
    }

    /**
     * Is periodically executed by a Spring scheduler (see {@link AliveMonitorSchedulerService}).
     */
    @Transactional
    public void evaluateAliveStatus() {
        log.debug("Detecting alive changes.");
        
        // With the default of 3 days this is 4320 minutes; the queries use it wherever a monitor
        // has no stored keep-alive interval.
        int keeDefault = (int) aliveMonitorProperties.getDefaultAlive().toMinutes();
        int notifyAfterMissingNr = aliveMonitorProperties.getOfflineAfterMissingCount();
        
        // Select all monitors requiring a status update
        List<PdmRuntimeMonitor> becomeOnline = runtimeRepo.findTransitingOnlineWithKeepAlive(keeDefault);
        // Both selections are made before any update, so a monitor switched online in this run is
        // not reconsidered for offline until the next run. Example with the defaults: a monitor
        // whose newest contact is 10:00 and which has no interval goes offline once now passes
        // 10:00 plus 3 × 4320 minutes, nine days later.
        List<PdmRuntimeMonitor> becomeOffline = runtimeRepo.findTransitingOfflineWithKeepAlive(keeDefault,
                notifyAfterMissingNr);

        // read all PDM entities in advance
        HashSet<Integer> pdmIdsToFetch = new HashSet<>();
        // The ids are gathered into a set and loaded with one findAllById call. The result is not
        // kept; the status inserts below look each PDM up again by id.
        pdmIdsToFetch.addAll(becomeOnline.stream().map(pr -> pr.getPdm().getId()).toList());
        pdmIdsToFetch.addAll(becomeOffline.stream().map(pr -> pr.getPdm().getId()).toList());
        pdmRepo.findAllById(pdmIdsToFetch);

        if (!becomeOnline.isEmpty()) {
            log.debug("Number of PDMs become online {}", becomeOnline.size());
            // This bulk update flushes and clears the persistence context. The monitors in both
            // lists are detached afterwards, so later changes to them would not be saved.
            runtimeRepo.setOnlineForPdms(true, becomeOnline.stream().map(PdmRuntimeMonitor::getPdm).toList());
        }

        becomeOnline.forEach(this::insertStatusPdmIsOnline);

        if (!becomeOffline.isEmpty()) {
            log.debug("Number of PDMs become offline {}", becomeOffline.size());
            runtimeRepo.setOnlineForPdms(false, becomeOffline.stream().map(PdmRuntimeMonitor::getPdm).toList());
        }

        becomeOffline.forEach(this::insertStatusPdmIsOffline);

        // Runs last and covers the monitors that init left with a null online state. Any of them
        // whose newest contact plus interval (or the default) lies in the future is set online
        // without a status message; the result is the number of rows changed.
        int nrOfWokenPdms = runtimeRepo.markWakingUp(keeDefault);
        if (nrOfWokenPdms > 0) {
            log.debug("Number of woken up PDMs {}", nrOfWokenPdms);
        }
    }

    @SuppressWarnings("null")
    private void insertStatusPdmIsOffline(PdmRuntimeMonitor prm) {
        // The newest non-null of the five contact times, or empty when none was ever recorded.
        Optional<OffsetDateTime> lastContact = maxDateTime(prm.getLastKeepAlive(), prm.getPayTime(), prm.getStaTime(),
                prm.getClrTime(), prm.getSysTime());
        Optional<Duration> aliveDuration = Optional.ofNullable(prm.getKeepAliveInterval());
        OffsetDateTime now = OffsetDateTime.now();
        Map<String, Object> reason;
        // The reason code r and its argument list a depend on which values are known. Example:
        // last contact 09:00, now 10:30 and a 30-minute interval give r 0 with a [90, 30]. With no
        // contact but a 30-minute interval, the result is r 2 with a [30].
        if (lastContact.isPresent() && aliveDuration.isPresent()) {
            // Last contact and alive duration is present, calculate the pause time
            reason = Map.of(
                    "r",
                    0,
                    "a",
                    List.of(Duration.between(lastContact.get(), now).toMinutes(), aliveDuration.get().toMinutes()));
        } else if (lastContact.isPresent()) {
            // No alive duration present, but the last contact, so we can calculate the pause time
            reason = Map.of("r", 1,
                    "a", List.of(Duration.between(lastContact.get(), now).toMinutes()));
        } else if (aliveDuration.isPresent()) {
            // No contact yet, but there is an aliveduration. Give that as the pause time (at least)
            reason = Map.of("r", 2, "a", List.of(aliveDuration.get().toMinutes()));
        } else {
            // Neither a contact nor an alive duration is known
            reason = Map.of("r", 3);
        }

        // A missing PDM throws NoSuchElementException, which rolls back the whole run, including
        // the online flag updates above.
        Pdm pdm = pdmRepo.findById(prm.getPdm().getId()).orElseThrow();

        // The map is turned into a JSON object such as {"r":1,"a":[90]}, which is passed with the
        // offline message.
        ObjectNode reasonJson = objectMapper.convertValue(reason, ObjectNode.class);
        statusMessageService.insertArtificialMessage(pdm, StatusConst.PDM_IS_OFFLINE, reasonJson);
    }

    @SuppressWarnings("null")
    private void insertStatusPdmIsOnline(PdmRuntimeMonitor prm) {
        Pdm pdm = pdmRepo.findById(prm.getPdm().getId()).orElseThrow();
        statusMessageService.insertArtificialMessage(pdm, StatusConst.PDM_IS_ONLINE);
    }

    /**
     * Returns the latest non-null argument. OffsetDateTime.MIN serves both as the start value and
     * as the "nothing found" marker, so all-null arguments or no arguments give empty. Example:
     * (null, 08:00, 09:15) yields 09:15.
     */
    public static Optional<OffsetDateTime> maxDateTime(OffsetDateTime... dt) {
        OffsetDateTime max = OffsetDateTime.MIN;
        for (OffsetDateTime d : dt) {
            if (d != null && d.isAfter(max)) {
                max = d;
            }
        }
        if (max.equals(OffsetDateTime.MIN)) {
            return Optional.empty();
        } else {
            return Optional.of(max);
        }
    }

    @Transactional
    public void recievedAliveMessage(PdmRuntimeMonitor rm, Duration keepAliveInterval) {
        // There is no save call. Like the other recieved and update methods, this changes the
        // given monitor in place. The values reach the database only if the monitor is managed by
        // the persistence context when the transaction commits.
        rm.setKeepAliveInterval(keepAliveInterval);
        // Server time is recorded here and in the other contact stamps, so contact times do not
        // depend on the device clock.
        rm.setLastKeepAlive(OffsetDateTime.now());
    }

    @Transactional
    public void recievedPaymentMessage(PdmRuntimeMonitor rm, int tracer) {
        rm.setPayTracer(tracer);
        rm.setPayTime(OffsetDateTime.now());
    }

    @Transactional
    public void recievedStatusMessage(PdmRuntimeMonitor rm, OffsetDateTime time, int tracer, int msgNr) {
        rm.setStaTracer(tracer);
        // The contact stamp uses server time. lastService takes the device-supplied time, and only
        // when the message number equals StatusConst.TDOOR_CLOSED.
        rm.setStaTime(OffsetDateTime.now());
        if (StatusConst.TDOOR_CLOSED == msgNr) {
            rm.setLastService(time);
        }
    }

    @Transactional
    public void recievedClearingMessage(PdmRuntimeMonitor rm, int tracer) {
        rm.setClrTracer(tracer);
        rm.setClrTime(OffsetDateTime.now());
    }

    @Transactional
    public void recievedSystemMessage(PdmRuntimeMonitor rm, int tracer) {
        rm.setSysTracer(tracer);
        rm.setSysTime(OffsetDateTime.now());
    }

    @Transactional
    public void updateModemStatus(PdmRuntimeMonitor rm, Integer netSignal, NetworkType netType,
            OffsetDateTime pdmTime) {
        rm.setNetSignal(netSignal);
        rm.setNetType(netType);
        rm.setNetLogin(pdmTime);
    }

    @Transactional
    public void updateAccuLevel(PdmRuntimeMonitor rm, AccuLevel accuLevel) {
        // All five values are copied from the AccuLevel unchanged; a null accuLevel raises
        // NullPointerException.
        rm.setPowerTime(accuLevel.getPdmTime());
        rm.setPowerVoltage(accuLevel.getVoltageAvg());
        rm.setPowMcsSol(accuLevel.getPowMcsSol());
        rm.setPowSvenIn(accuLevel.getPowSvenIn());
        rm.setPowSvenBat(accuLevel.getPowSvenBat());
    }

    @Transactional(readOnly = true)
    public Optional<PdmRuntimeMonitor> getRuntimeInfo(Pdm pdm) {
        return runtimeRepo.findByPdm(pdm);
    }

    @Transactional
    public PdmRuntimeMonitor provideRuntimeMonitor(Pdm pdm) {
        // Get-or-create: an existing monitor is returned unchanged. Otherwise a new one starts
        // online, so a PDM seen for the first time counts as online before any alive evaluation.
        Optional<PdmRuntimeMonitor> pdmRuntime = runtimeRepo.findByPdm(pdm);
        if (pdmRuntime.isPresent()) {
            return pdmRuntime.get();
        }
        PdmRuntimeMonitor rm = new PdmRuntimeMonitor();
        rm.setPdm(pdm);
        rm.setOnline(true);
        log.debug("Created new run time monitor for PDM #{}", pdm.getId());
        return runtimeRepo.save(rm);
    }

    @Transactional(readOnly = true)
    public Optional<OffsetDateTime> getNextKeepAlive(Pdm pdm) {
        // Empty when no monitor exists or when either the last keep-alive or the interval is null.
        // Example: last keep-alive 12:00 plus a 15-minute interval gives 12:15.
        return runtimeRepo.findByPdm(pdm).flatMap(rm -> {
            if (rm.getLastKeepAlive() != null && rm.getKeepAliveInterval() != null) {
                return Optional.of(rm.getLastKeepAlive().plus(rm.getKeepAliveInterval()));
            }
            return Optional.empty();
        });
    }

}
