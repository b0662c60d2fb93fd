/*
 * Clears the stored license plates of one area in a single transaction: it reads where the
 * previous run stopped, blanks plates from there up to the area's retention cut-off, then records
 * that cut-off as the next start.
 */
package de.melnoto.pcon.core.gdpr;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements a service related to perform GDPR actions related to the control
 * server.
 */
@Service
class GdprWorkerService {

  private static final Logger log = LoggerFactory.getLogger(GdprWorkerService.class);

  @Autowired
  private GdprRepository gdprRepo;

  @Transactional
  public void evictGdprRelatedData(Area area) {
    Optional<String> cleanStart = gdprRepo.findLastCleanupForArea(area);

    // The GDPR row is created only when none exists, so the final updateLastCleanup has a row to
    // write to; a row that exists but lacks lpnCleanup is left as it is.
    if (cleanStart.isEmpty()) {
      int nrOfGdprEntries = gdprRepo.countGdprDataForArea(area);
      if (nrOfGdprEntries == 0) {
        gdprRepo.insertDefaultGdprContent(area.getId());
        log.atDebug().setMessage("Created new GDPR entry for {}").addArgument(() -> LoggerUtils.log(area)).log();
      }
    }

    Optional<OffsetDateTime> cleanStartOdt = cleanStart.map(OffsetDateTime::parse);
    // The cut-off is midnight, in the current offset, of the day cleanLpnAfterDays ago; with 30
    // days, everything before the start of the day 30 days back is cleared.
    OffsetDateTime cleanEnd = OffsetDateTime.now().minusDays(area.getCleanLpnAfterDays())
        .truncatedTo(ChronoUnit.DAYS);

    int nrOfDeletedLpns;
    if (cleanStartOdt.isPresent()) {
      nrOfDeletedLpns = gdprRepo.deleteLicensePlatesBetweeen(area, cleanStartOdt.get(), cleanEnd);
    } else {
      // we start with the cleanup at the "beginning of time" ;-)
      OffsetDateTime defaultCleanupStart = OffsetDateTime.of(LocalDate.of(2000, 1, 1), LocalTime.of(0, 0),
          ZoneOffset.UTC);
      nrOfDeletedLpns = gdprRepo.deleteLicensePlatesBetweeen(area, defaultCleanupStart, cleanEnd);
    }

    log.atInfo().setMessage("Cleaned GDPR data of {} from {} to {}, removed {} car license plates. ")
        .addArgument(() -> LoggerUtils.log(area)).addArgument(cleanStartOdt).addArgument(cleanEnd)
        .addArgument(nrOfDeletedLpns).log();

    // Written in the same transaction, so if the deletion fails and rolls back, the stored start
    // is not moved forward.
    gdprRepo.updateLastCleanup(area, cleanEnd);
  }
}
