/*
 * Once a day, looks up every area that has a license plate retention period and hands each one to
 * GdprWorkerService for its clean-up.
 */
package de.melnoto.pcon.core.gdpr;

import de.melnoto.pcon.model.Area;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Implements the 3:17 o'clock schedule of checking if a GDPR related data
 * removal action needs to be performed.
 */
@Service
class GdprSchedulerService {

  private static final Logger log = LoggerFactory.getLogger(GdprSchedulerService.class);

  @Autowired
  private GdprWorkerService gdprWorkerService;

  @Autowired
  private GdprRepository gdprRepo;

  /**
   * Spring cron fields are seconds, minutes and hours, so this fires daily at 3:17:20.
   */
  @Scheduled(cron = "20 17 3 * * ?")
  void evictGdprRelatedData() {
    List<Area> areasToClean = gdprRepo.listCleanableAreas();
    if (!areasToClean.isEmpty()) {
      log.info("Starting GDPR clean-up, found {} relevant areas.", areasToClean.size());
    }
    // Calling through the injected bean applies its transaction per area; an exception from one
    // area stops the loop for the areas after it.
    areasToClean.forEach(gdprWorkerService::evictGdprRelatedData);
  }

}
