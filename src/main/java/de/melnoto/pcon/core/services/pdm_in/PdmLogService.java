/*
 * Stores the action-log entries (DBG) carried by a PDM message. processActionLog passes each entry
 * to saveLog, which builds a log record with the server time, a numeric level, an event time
 * derived from the entry's time of day, trimmed text and a catalog found by title or created on
 * first use, and then saves it.
 */
package de.melnoto.pcon.core.services.pdm_in;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmLogCatalog;
import de.melnoto.pcon.model.PdmLogMessage;
import de.melnoto.pcon.repositories.PdmLogCatalogRepository;
import de.melnoto.pcon.repositories.PdmLogMessageRepository;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PdmLogService {

    private final static Logger log = LoggerFactory.getLogger(PdmLogService.class);

    private PdmLogMessageRepository logRepo;

    private PdmLogCatalogRepository catRepo;

    public PdmLogService(PdmLogMessageRepository logRepo, PdmLogCatalogRepository catRepo) {
        this.logRepo = logRepo;
        this.catRepo = catRepo;
    }

    @Transactional
    public void processActionLog(PdmMessageDto m) {
        // Messages without DBG entries store nothing.
        if (m.getDbg() != null) {
            log.debug("~ Action log");
            m.getDbg().forEach(l -> saveLog(m.getPdm(), m.getDatTim(), l));
        }
    }

    void saveLog(Pdm pdm, OffsetDateTime pdmTimestamp, DebugContent dbg) {
        PdmLogMessage pdmLog = new PdmLogMessage();
        pdmLog.setPdm(pdm);
        pdmLog.setServerTime(OffsetDateTime.now());
        // NumberUtils.toShort yields 0 when the level is missing or not a number.
        pdmLog.setLevel(NumberUtils.toShort(dbg.level()));
        // Without a message timestamp the server time stands in as the reference for the entry
        // date.
        if (pdmTimestamp == null) pdmTimestamp = pdmLog.getServerTime();
        OffsetDateTime eventTimestamp;
        // An entry carries only a time of day, so the date is taken from the message timestamp in
        // the PDM's zone, or the day before if the time lies more than an hour after the message.
        // For example, an entry at 23:58 in a message sent at 00:02 is dated on the previous day.
        if (dbg.time() != null) {
            var pdmZoneId = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
            var date = DateTimeUtils.toLocalDateTime(pdmTimestamp, pdmZoneId).toLocalDate();
            var zoned = ZonedDateTime.of(date, dbg.time(), pdmZoneId);
            // Only a time more than one hour after the message counts as belonging to the previous
            // day.
            if (zoned.toOffsetDateTime().isAfter(pdmTimestamp.plusHours(1))) zoned = zoned.minusDays(1);
            eventTimestamp = zoned.toOffsetDateTime();
        } else {
            eventTimestamp = pdmTimestamp;
        }
        pdmLog.setPdmTime(eventTimestamp);
        var text = StringUtils.trim(dbg.text());
        // Blank text is stored as a fixed placeholder so no entry is left without text.
        if (StringUtils.isBlank(text)) text = "<no message>";
        pdmLog.setText(text);
        var catalogName = StringUtils.trim(dbg.category());
        if (StringUtils.isBlank(catalogName)) catalogName = "default";
        String fCatalogName = catalogName;
        // Catalogs are shared by title; an unknown title creates and saves a new catalog before
        // the entry is linked to it.
        PdmLogCatalog catalog = catRepo.findByTitle(catalogName).orElseGet(() -> catRepo.save(new PdmLogCatalog(fCatalogName)));
        pdmLog.setCatalog(catalog);
        logRepo.save(pdmLog);
    }
}
