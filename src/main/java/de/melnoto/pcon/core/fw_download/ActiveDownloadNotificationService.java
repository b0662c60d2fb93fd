package de.melnoto.pcon.core.fw_download;

import de.melnoto.pcon.core.integration.IntegrationConsts;
import de.melnoto.pcon.core.integration.ServerResponseJson;
import de.melnoto.pcon.core.notification.NotificationService;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.download.DownloadEntry;
import de.melnoto.pcon.model.download.DownloadStatus;
import de.melnoto.pcon.repositories.fw_update.DownloadEntryRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcontrol.utils.DateTimeFormats;
import de.melnoto.pcontrol.utils.DateTimeUtils;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.annotation.PostConstruct;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * An active notification service that periodically notifies PDMs with planned downloads by SMS.<br>
 * Downloads of PDMs that do not respond within the SMS timeout are marked as failed.
 */
@Service("pdmDownloadNotificator")
public class ActiveDownloadNotificationService {

    private static final Logger logger =
        LoggerFactory.getLogger(ActiveDownloadNotificationService.class);

    private FirmwareDownloadServiceFactory fwdsFactory;

    private NotificationService notificationService;

    private ActiveDownloadNotificationProperties smsNotificationProps;

    private PdmRepository pdmRepo;

    private DownloadEntryRepository downloadEntryRepo;

    /**
     * A notified PDM whose download is still planned this long after the SMS has its entries
     * marked as TRANSFER_FAILED.
     */
    private Duration smsTimeOut = Duration.ofDays(2);

    /** All times used in relation to sent sms to pdm and pdm responses are UTC based. */
    private Clock utcClock;

    /**
     * Keyed by PDM id and kept only in memory, so after a restart every PDM still waiting for its
     * download gets a new SMS.
     */
    private Map<Integer, NotificationInfo> sentNotifications;

    @Autowired
    public ActiveDownloadNotificationService(FirmwareDownloadServiceFactory fwdsFactory,
        NotificationService notificationService,
        ActiveDownloadNotificationProperties smsNotificationProps,
        PdmRepository pdmRepo,
        DownloadEntryRepository downloadEntryRepo) {

        this.fwdsFactory = fwdsFactory;
        this.notificationService = notificationService;
        this.smsNotificationProps = smsNotificationProps;
        this.pdmRepo = pdmRepo;
        this.downloadEntryRepo = downloadEntryRepo;

        sentNotifications = new ConcurrentHashMap<>();
        utcClock = Clock.systemUTC();
    }

    /**
     * Special constructor used by tests.
     */
    public ActiveDownloadNotificationService(ActiveDownloadNotificationProperties smsNotificationProps,
        DownloadEntryRepository downloadEntryRepo,
        PdmRepository pdmRepo) {
        // fwdsFactory, notificationService and utcClock stay null here, so tests must call
        // setUtcClock before run and must not reach the real sendWiwSms.
        this.smsNotificationProps = smsNotificationProps;
        this.downloadEntryRepo = downloadEntryRepo;
        this.pdmRepo = pdmRepo;

        sentNotifications = new ConcurrentHashMap<>();
    }

    /**
     * Contains information about the sms notification sent to a pdm.
     */
    private static class NotificationInfo {
        /** The time when it was sent (based on UTC clock). */
        LocalDateTime created;

        public NotificationInfo(Clock utcClock) {
            created = LocalDateTime.now(utcClock);
        }
    }

    @PostConstruct
    void init() {
        if (logger.isInfoEnabled()) {
            String delay = DurationFormatUtils.formatDurationWords(smsNotificationProps.getInitialDelay().toMillis(), true, true);
            String interval = DurationFormatUtils.formatDurationWords(smsNotificationProps.getPolingDelay().toMillis(), true, true);
            logger.info("Starting SMS download notification service with initial delay {} and interval {}.", delay, interval);
        }
    }

    /**
     * Every PDM can wait for its download, but only a certain number of SMSs will be sent at a time. This value is
     * specified by the `pcon.pdm.active-download-notification.max-downloads` property.
     */
    @Transactional
    @Scheduled(initialDelayString = "#{activeDownloadNotificationProperties.initialDelay}",
               fixedDelayString = "#{activeDownloadNotificationProperties.polingDelay}")
    public synchronized void run() {
        // Every exception is caught here, so it never leaves this transactional method and
        // whatever the round already changed is committed.
        try {

            List<Integer> pdmIdsToNotify = downloadEntryRepo.listPdmIdWdithPlannedUpdate();
            List<Pdm> pdmsToNotify = pdmRepo.findAllById(pdmIdsToNotify);

            if (pdmsToNotify.isEmpty()) {
                logger.debug("Running active notification task. Nothing needs to be done.");
            }
            else if (logger.isInfoEnabled()) {

                // This sort is used only for the log line; the SMS order below follows the
                // repository's order.
                Comparator<Pdm> pdmAreaAndNumberComparator = Comparator.comparingInt((Pdm pdm) -> pdm.getZone().getArea().getId())
                    .thenComparing(Comparator.comparingInt(Pdm::getNumber));

                String pdmsToNotifyString = pdmsToNotify.stream()
                    .sorted(pdmAreaAndNumberComparator)
                    // Formatted as "number@areaId"
                    .map(p -> p.getNumber() + "@" + p.getZone().getArea().getId())
                    .collect(Collectors.joining(", "));

                logger.info("Running active notification task. Found {} updates: {}.", pdmsToNotify.size(), pdmsToNotifyString);
            }

            // Notified PDMs that no longer have a planned update have accepted the download
            Set<Integer> pdmIdsWithPlannedUpdate = pdmsToNotify.stream().map(Pdm::getId).collect(Collectors.toSet());
            // A PDM that was sent an SMS but no longer has a planned update is taken to have
            // accepted the download.
            Set<Integer> acceptedNotificationIds = sentNotifications.keySet()
                .stream()
                .filter(pid -> !pdmIdsWithPlannedUpdate.contains(pid))
                .collect(Collectors.toSet());

            if (logger.isDebugEnabled() && !acceptedNotificationIds.isEmpty()) {
                String acceptedPdmsLabels =
                    downloadEntryRepo.listSortedPdmLabels(acceptedNotificationIds).stream().collect(Collectors.joining(", "));
                if (StringUtils.isNotBlank(acceptedPdmsLabels)) {
                    logger.debug("Download accepted by: {}", acceptedPdmsLabels);
                }
            }

            // These PDMs are dropped before the filter below, so a new planned update for them can
            // be sent again in this same run.
            sentNotifications.keySet().removeAll(acceptedNotificationIds);

            if (logger.isDebugEnabled() && !sentNotifications.isEmpty()) {
                String awaitingLabels =
                    downloadEntryRepo.listSortedPdmLabels(sentNotifications.keySet()).stream().collect(Collectors.joining(", "));
                if (StringUtils.isNotBlank(awaitingLabels)) {
                    logger.info("Awaiting feedback from: {}", awaitingLabels);
                }
            }

            // 1. Exclude the pdms so far notified from the "temporary" to-be-notified-pdm list
            pdmsToNotify = pdmsToNotify.stream()
                // Exclude notified pdms.
                .filter(p -> !sentNotifications.keySet().contains(p.getId()))
                // Add chunking
                .limit(getChunkSize())
                .toList();

            // The filter runs before limit so that the chunk goes only to PDMs not yet notified.
            // With 60 waiting and a chunk of 50, the first run sends 50 and the next run sends the
            // remaining 10.
            for (Pdm pdm : pdmsToNotify) {

                // 2. PDM phone number is missing, so its downloads cannot be notified.
                String pdmPhoneNumber = pdm.getPhoneNumber();
                // A PDM with no phone number is never tracked, so its entries are aborted instead
                // of timing out.
                if (StringUtils.isBlank(pdmPhoneNumber)) {

                    if (logger.isInfoEnabled()) {
                        logger.info("{} cannot be notified. Phone number is missing. " +
                            "Its download entries will be marked as aborted.", StringUtils.capitalize(LoggerUtils.log(pdm)));
                    }

                    // Mark every download ready for the given pdm as aborted.
                    List<DownloadEntry> entriesToAbort = downloadEntryRepo.findEntriesReadyToBeDownloadedForPdm(pdm.getId());
                    downloadEntryRepo.setEntriesStatus(entriesToAbort, DownloadStatus.ABORTED);

                    continue;
                }

                // 3. Send, log and keep track of the sent SMS
                try {
                    sendWiwSms(pdm);
                } catch (Exception e) {
                    logger.error("Cannot notify PDM with id {}.", pdm.getId(), e);
                    continue;
                }
                // The PDM is tracked only after sendSms returns; if sending throws, this PDM is
                // skipped in this run and tried again in the next.
                if (logger.isInfoEnabled()) {
                    logger.info("An SMS update notification sent to {}", LoggerUtils.logPdmAndArea(pdm));
                }

                // Keep track of it (memory)
                sentNotifications.put(pdm.getId(), new NotificationInfo(utcClock));
            }

            // 4. Fail and remove those that waited longer than the SMS timeout.
            Iterator<Map.Entry<Integer, NotificationInfo>> sentNotificationsIterator = sentNotifications.entrySet().iterator();
            while (sentNotificationsIterator.hasNext()) {
                Map.Entry<Integer, NotificationInfo> entry = sentNotificationsIterator.next();
                // A deadline equal to now counts as expired. For an SMS sent Monday at 10:00 UTC
                // with the 2-day timeout, the first run at or after Wednesday 10:00 fails it.
                if (entry.getValue().created
                    .plus(smsTimeOut)
                    .compareTo(LocalDateTime.now(utcClock)) <= 0) {
                    failDownload(entry.getKey());
                    // Removing through the iterator is allowed on a ConcurrentHashMap while
                    // iterating.
                    sentNotificationsIterator.remove();
                }
            }
        } catch (Exception e) {
            logger.error("Cannot execute PDM notification.", e);
        }
    }

    /**
     * Builds the download notification message for a single PDM and sends it by SMS.
     */
    void sendWiwSms(Pdm pdm) {

        // The notification always uses the "UDP" download service.
        FirmwareDownloadService fds = fwdsFactory.getService("UDP");

        ServerResponseJson response = new ServerResponseJson();

        response.append("PSA", pdm.getNumber());
        // The area id is zero-padded to five digits, for example 42 becomes "00042"; longer ids
        // are not cut.
        response.append("GAC", String.format("%05d", pdm.getZone().getArea().getId()));

        // The message times use the area's own time zone, not utcClock; ZoneId.of throws for an
        // unknown zone name.
        LocalDateTime pdmNow = ZonedDateTime.now(ZoneId.of(pdm.getZone().getArea().getTimeZoneName())).toLocalDateTime();
        response.append("TIM", pdmNow.toLocalTime().format(DateTimeFormats.PDM_TIME_FORMATTER));
        response.append("DAT", pdmNow.toLocalDate().format(DateTimeFormats.PDM_DATE_FORMATTER));

        // Add the download info data to the message
        fds.checkDownload(pdm, response);

        String txtMessage = response.toTextPdm5();
        byte[] binMsg = ServerResponseJson.makeBinaryMessage(txtMessage, false);

        // Log the payload
        String smsText = new String(binMsg, IntegrationConsts.PDM_5_MESSAGE_CHARSET);
        logger.info("Download notification for PDM {}@{} ({}) was sent: '{}'.", pdm.getNumber(), pdm.getZone()
            .getArea()
            .getId(), pdm.getPhoneNumber(), smsText);

        notificationService.sendSms(pdm.getPhoneNumber(), smsText);
    }

    void failDownload(Integer pdmId) {

        // Only entries still ready for download are failed; with none left, nothing is changed or
        // logged.
        List<DownloadEntry> entriesToFail = downloadEntryRepo.findEntriesReadyToBeDownloadedForPdm(pdmId);
        if (!entriesToFail.isEmpty()) {
            downloadEntryRepo.setEntriesStatus(entriesToFail, DownloadStatus.TRANSFER_FAILED);
            if (logger.isWarnEnabled()) {
                // If the PDM is gone this throws after the status change, and the map entry is
                // kept, so the next run checks that PDM again.
                Pdm pdm = pdmRepo.findById(pdmId).orElseThrow();
                List<Integer> idsToFail = entriesToFail.stream().map(DownloadEntry::getId).sorted().toList();
                logger.warn("All downloads for {} with activation time older then {} was marked as {}" +
                        " because the PDM did not respond within {} hours. Ids:{} ",
                    LoggerUtils.log(pdm),
                    DateTimeUtils.serverNowO(),
                    DownloadStatus.TRANSFER_FAILED,
                    smsTimeOut.toHours(),
                    idsToFail);
            }
        }

    }

    // Getters and Setters

    public int getChunkSize() {
        // Read from the properties on every run.
        return smsNotificationProps.getMaxDownloads();
    }

    void setUtcClock(Clock clock) {
        this.utcClock = clock;
    }

    public Duration getSmsTimeOut() {
        return smsTimeOut;
    }

    /**
     * A zero or negative timeout fails a PDM in the same run that notifies it, since the expiry
     * check runs after the send.
     */
    public void setSmsTimeOut(Duration smsTimeOut) {
        this.smsTimeOut = smsTimeOut;
    }

}
