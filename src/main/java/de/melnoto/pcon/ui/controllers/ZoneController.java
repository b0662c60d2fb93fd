/*
 * Exposes REST operations on a single zone: reading and editing its properties, deleting it,
 * managing its permit extension options, listing the alert status of its PDMs, linking a PDM into
 * it and listing its tariff names. Every request handler first loads the zone through
 * SecureEntityLoaderService, which throws EntityNotAvailableException when the zone does not exist
 * or its area is not among the user's. The local exception handler turns that exception into the
 * HTTP reply. Handlers that change data require ROLE_PCON_SERVICE, run in a transaction and write
 * audit lines for what they change. Some of them also publish an AreaUpdatedEvent for the zone's
 * area.
 */
package de.melnoto.pcon.ui.controllers;

import com.google.common.base.Stopwatch;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.events.AreaUpdatedEvent;
import de.melnoto.pcon.core.open_messages.OpenMessagesService;
import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.model.zone.PermitExtensionOptions;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.PermitExtensionOptionsRepository;
import de.melnoto.pcon.repositories.TariffInfoRepository;
import de.melnoto.pcon.repositories.ZoneRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.controllers.model.UiPdmStatus;
import de.melnoto.pcon.ui.controllers.model.UiStatusMessage;
import de.melnoto.pcon.ui.controllers.model.UiZone;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint for operations on an individual zone.
 */
@RestController
@RequestMapping(path = "/api/pcon/ui/zones/")
public class ZoneController {

    /**
     * Audit logger with a fixed name, separate from class-named loggers; it receives one line for
     * each change saying who changed which object.
     */
    private static final Logger actionLogger =
        LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

    private final SecurityService securityService;
    private final TariffInfoRepository tariffInfoRepo;
    private final SecureEntityLoaderService entityLoader;
    private final ZoneRepository zoneRepo;
    private final PdmRepository pdmRepo;
    private final PermitExtensionOptionsRepository permitExtensionOptionsRepo;
    private final OpenMessagesService openMessagesService;
    private final ApplicationEventPublisher applicationEventPublisher;

    public ZoneController(SecurityService securityService, 
            TariffInfoRepository tariffInfoRepo,
            SecureEntityLoaderService entityLoader, 
            ZoneRepository zoneRepo,
            PdmRepository pdmRepo,
            PermitExtensionOptionsRepository permitExtensionOptionsRepo,
            OpenMessagesService openMessagesService,
            ApplicationEventPublisher applicationEventPublisher) {
        this.securityService = securityService;
        this.tariffInfoRepo = tariffInfoRepo;
        this.entityLoader = entityLoader;
        this.zoneRepo = zoneRepo;
        this.pdmRepo = pdmRepo;
        this.permitExtensionOptionsRepo = permitExtensionOptionsRepo;
        this.openMessagesService = openMessagesService;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Applies to every handler in this controller: the EntityNotAvailableException from entity
     * loading becomes a response whose body is the exception message and whose status comes from
     * the exception, for example 404 for a zone outside the user's areas.
     */
    @ExceptionHandler(EntityNotAvailableException.class)
    public ResponseEntity<String> handleEntityLoadException(EntityNotAvailableException ex) {
        return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
    }

    @GetMapping("{id}")
    @Transactional(readOnly = true)
    public ResponseEntity<UiZone> getZoneInfo(@PathVariable("id") int zoneId) {
        // The measured time covers both loading and mapping. It is sent in milliseconds as a
        // Server-Timing header such as proc;desc="Controller total";dur=12.
        var stopwatch = Stopwatch.createStarted();

        var zone = entityLoader.loadZone(zoneId);
        var result = new UiZone(zone);

        stopwatch.stop();
        var headers = new HttpHeaders();
        headers.add("Server-Timing",
            "proc;desc=\"Controller total\";dur="
                + stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return ResponseEntity.ok().headers(headers).body(result);
    }

    @DeleteMapping("{id}")
    @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
    @Transactional
    public void deleteZone(@PathVariable("id") int zoneId, KcUser user) {
        var zone = entityLoader.loadZone(zoneId);

        // PDMs are detached before the zone is removed, so they remain without a zone. After that,
        // loadPdm rejects them as not found because it requires a zone.
        zone.getPdms().stream().forEach(p -> p.setZone(null));
        zoneRepo.delete(zone);

        // The area can still be read from the removed zone object and is announced as updated.
        applicationEventPublisher.publishEvent(AreaUpdatedEvent.oneArea(this, zone.getArea().getId()));
        if (actionLogger.isInfoEnabled())
            actionLogger.info("The {} has deleted {}", LoggerUtils.log(user), LoggerUtils.log(zone));
    }

    @PutMapping("{id}")
    @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
    @Transactional
    public UiZone.Properties setZoneInfo(@PathVariable("id") int zoneId,
            @RequestBody UiZone.Properties uiZoneProperties, KcUser user) {
        Zone zone = entityLoader.loadZone(zoneId);
        // Snapshot of the current values, taken before any setter runs; it is the base for the
        // diff below.
        UiZone.Properties uiZoneBaseProperties = new UiZone.Properties(zone);
        applicationEventPublisher.publishEvent(AreaUpdatedEvent.oneArea(this, zone.getArea().getId()));

        // An empty diff means the request matches the stored values, so nothing is logged or
        // written.
        var objChanges = LoggerUtils.makeObjectDiff(uiZoneProperties, uiZoneBaseProperties);
        if (objChanges.isEmpty())
            return new UiZone.Properties(zone);

        actionLogger.info(LoggerUtils.formatObjectDiff(user, LoggerUtils.log(zone), objChanges));

        // Only these four properties are taken from the request. The managed zone is written when
        // the transaction commits, without an explicit save.
        zone.setName(uiZoneProperties.getName());
        zone.setDescription(uiZoneProperties.getDescription());
        zone.setEnforcementMode(uiZoneProperties.getEnforcementMode());
        zone.setColor(uiZoneProperties.getColor());

        return new UiZone.Properties(zone);
    }

    @GetMapping("{id}/extensions")
    @Transactional(readOnly = true)
    public ResponseEntity<UiZone.UiPermitExtensionOptions> getPermitExtensionOptions(@PathVariable("id") int zoneId) {
        var zone = entityLoader.loadZone(zoneId);
        // When no options are stored, the client gets the result of makeDefault, so a body is
        // always returned.
        var uiExtOptions = permitExtensionOptionsRepo.findByZone(zone)
            .map(UiZone.UiPermitExtensionOptions::new)
            .orElseGet(UiZone.UiPermitExtensionOptions::makeDefault);

        return ResponseEntity.ok().body(uiExtOptions);
    }

    @Transactional
    @PutMapping("{id}/extensions")
    @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
    public ResponseEntity<String> putPermitExtensionOptions(
            @PathVariable("id") int zoneId,
            @RequestBody UiZone.UiPermitExtensionOptions uiExtensionOpts,
            KcUser user) {

        Zone zone = entityLoader.loadZone(zoneId);
        // Existing options are updated in place after a diff. Otherwise a new row is created for
        // this zone.
        Optional<PermitExtensionOptions> dbExtOptsO = permitExtensionOptionsRepo.findByZone(zone);

        if (dbExtOptsO.isPresent()) {
            PermitExtensionOptions dbExtOpts = dbExtOptsO.get();

            UiZone.UiPermitExtensionOptions uiExtendedParkingkOptsBase =
                    new UiZone.UiPermitExtensionOptions(dbExtOpts);
            String objChanges = LoggerUtils.makeObjectDiff(uiExtensionOpts, uiExtendedParkingkOptsBase);
            // Unchanged options return 200 without logging or writing.
            if (objChanges.isEmpty())
                return new ResponseEntity<String>(HttpStatus.OK);

            if (actionLogger.isInfoEnabled())
                actionLogger.info(LoggerUtils.formatObjectDiff(user,
                        " permit extension in " + LoggerUtils.log(zone), objChanges));

            dbExtOpts.setEnabled(uiExtensionOpts.isEnabled());

            // The UI sends durations in minutes: a penalty duration of 15 becomes
            // Duration.ofMinutes(15), that is, 15 minutes.
            dbExtOpts.setPenaltyTime(Duration.ofMinutes(uiExtensionOpts.getPenalty().getDuration()));
            dbExtOpts.setPenaltyValue(uiExtensionOpts.getPenalty().getPrice());

            dbExtOpts.setToleranceTime(Duration.ofMinutes(uiExtensionOpts.getTolerance().getDuration()));

            dbExtOpts.setMaxPermits(uiExtensionOpts.getLimits().getCount());
            dbExtOpts.setMaxPrice(uiExtensionOpts.getLimits().getPrice());
            dbExtOpts.setMaxDuration(Duration.ofMinutes(uiExtensionOpts.getLimits().getDuration()));

        } else {

            // Uses the same mapping as the update branch plus the zone link. It is saved
            // explicitly because the new object is not yet managed.
            PermitExtensionOptions peo = new PermitExtensionOptions();
            peo.setEnabled(uiExtensionOpts.isEnabled());

            peo.setPenaltyTime(Duration.ofMinutes(uiExtensionOpts.getPenalty().getDuration()));
            peo.setPenaltyValue(uiExtensionOpts.getPenalty().getPrice());

            peo.setToleranceTime(Duration.ofMinutes(uiExtensionOpts.getTolerance().getDuration()));

            peo.setMaxPermits(uiExtensionOpts.getLimits().getCount());
            peo.setMaxPrice(uiExtensionOpts.getLimits().getPrice());
            peo.setMaxDuration(Duration.ofMinutes(uiExtensionOpts.getLimits().getDuration()));
            peo.setZone(zone);

            permitExtensionOptionsRepo.save(peo);
            if (actionLogger.isInfoEnabled()) {
            	// A new row has no base to diff against, so every property is written to the audit
            	// line.
            	String changeDescription = "enabled = " + peo.isEnabled() + ", " +
                "/penalty/duration = " + peo.getPenaltyTime() + ", " +
                "/penalty/price = " + peo.getPenaltyValue() + ", " +
                "/tolerance/duration = " + peo.getToleranceTime() + ", " +
                "/limits/count = " + peo.getMaxPermits() + ", " +
                "/limits/price = " + peo.getMaxPrice() + ", " +
                "/limits/duration = " + peo.getMaxDuration();
                actionLogger.info(
                    "The user {} has created new parking permit extension in {}. Properties: {}.", 
                    LoggerUtils.log(user), LoggerUtils.log(zone), changeDescription);            
            }
        }

        return new ResponseEntity<String>(HttpStatus.OK);

    }

    @DeleteMapping("{id}/extensions")
    @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
    @Transactional
    public void deletePermitExtensionOptions(@PathVariable("id") int zoneId) {
        var zone = entityLoader.loadZone(zoneId);
        // When no options are stored, nothing is deleted and no audit line is written. The user
        // comes from the security service because this handler has no user parameter.
        permitExtensionOptionsRepo.findByZone(zone).ifPresent(pex -> {
            permitExtensionOptionsRepo.delete(pex);
            actionLogger.info(
                "The {} has deleted the parking permint extension in {}.", 
                LoggerUtils.log(securityService.currentUser()), LoggerUtils.log(zone));            
        });
    }

    @GetMapping("{id}/pdms/status")
    @Transactional(readOnly = true)
    public Collection<UiPdmStatus> getStatusOfPdms(@PathVariable("id") int zoneId, KcUser user) {
        var zone = entityLoader.loadZone(zoneId);
        List<Pdm> pdms = pdmRepo.findByZone(zone);
        // Open messages for all PDMs are fetched in one call and then looked up per PDM.
        Map<Pdm, List<UiStatusMessage>> openMessages = openMessagesService.listUiOpenMessages(user, pdms);

        return pdms.stream()
            .map(pdm -> {
                // A PDM with no open messages falls back to an empty list and so to
                // AlertType.NONE. Otherwise the highest alert by its natural order wins.
                var oms = openMessages.getOrDefault(pdm, List.of());
                AlertType maxAlert = oms.stream()
                    .map(s -> s.getAlert())
                    .max(Comparable::compareTo)
                    .orElse(AlertType.NONE);
                return new UiPdmStatus(pdm.getId(), maxAlert);
            })
            .toList();
    }

    /**
     * Endpoint for linking PDM to a new zone
     */
    @PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
    @PutMapping(path = "{zoneId}/pdm/link/{pdmId}")
    @Transactional
    public ResponseEntity<Object> linkPdm(@PathVariable("zoneId") int zoneId, 
            @PathVariable("pdmId") int pdmId,
            KcUser user) {
        // check mutual access of the user to both PDM and the new zone
        // load zone and PDM
        Zone zone = entityLoader.loadZone(zoneId);
        // Both loads enforce the user's areas, and loadPdm returns only PDMs that have a zone, so
        // getZone() below is not null. A move across areas is refused: a PDM in a zone of area 3
        // sent to a zone of area 5 gets 409 CONFLICT and stays unchanged.
        Pdm pdm = entityLoader.loadPdm(pdmId);

        // check if the PDM can be linked into that zone (the same area)
        if (!pdm.getZone().getArea().getId().equals(zone.getArea().getId()))
            return new ResponseEntity<>(HttpStatus.CONFLICT);

        // update the PDM
        pdm.setZone(zone);
        // The target zone's area, which equals the PDM's old area after the check, is announced as
        // updated. The new zone link is written at commit.
        applicationEventPublisher.publishEvent(AreaUpdatedEvent.oneArea(this, zone.getArea().getId()));
        if (actionLogger.isInfoEnabled())
            actionLogger.info("The {} linked {} into {}.",
                    LoggerUtils.log(user), LoggerUtils.log(pdm), LoggerUtils.log(zone));

        return ResponseEntity.ok().build();
    }

    /**
     * Find all different tariffs currently used in the given zone.
     * 
     * @param zoneId ID of the zone to look into.
     * @return list of tariff names.
     */
    @GetMapping("{id}/tariffs")
    @Transactional(readOnly = true)
    public List<String> getUsedTariffs(@PathVariable("id") int zoneId) {
        // Called only for its access check: it throws when the zone is missing or outside the
        // user's areas, and the returned zone is not used.
        entityLoader.loadZone(zoneId);

        var tariffInfos = tariffInfoRepo.findAllInZone(zoneId);

        // distinct keeps the first occurrence of each name in query order, so two tariffs with the
        // same name appear once.
        return tariffInfos.stream()
            .map(TariffInfo::getName)
            .distinct()
            .toList();
    }

}
