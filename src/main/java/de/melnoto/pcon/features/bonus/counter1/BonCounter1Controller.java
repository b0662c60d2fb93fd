/*
 * Exposes REST endpoints for managing a zone's counting rules and their values for the current
 * day, and one role on the class gates all of them. Each handler first resolves the zone from the
 * path through the secure entity loader. It then delegates to the counter service with that zone,
 * so the service only touches counters belonging to it. Transactions begin at these handlers, so
 * the service calls made for one request join a single transaction. A failure to load the zone
 * becomes a response carrying the exception's message and HTTP status.
 */
package de.melnoto.pcon.features.bonus.counter1;

import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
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

@RestController
@RequestMapping(path = "/api/pcon/ui/zones/{zid}/bonus/counting")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class BonCounter1Controller {

    @Autowired
    private SecureEntityLoaderService entityLoader;

    @Autowired
    private BonCounter1Service bonusService;

    /**
     * Turns an EntityNotAvailableException raised in any handler here into a plain-text body with
     * the status the exception carries.
     */
    @ExceptionHandler(EntityNotAvailableException.class)
    public ResponseEntity<String> handleEntityLoadException(final EntityNotAvailableException ex) {
        return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
    }

    @GetMapping
    @Transactional(readOnly = true)
    public List<BonCounter1DaoCounter> listCounters(@PathVariable("zid") final Integer zoneId) {
        Zone zone = entityLoader.loadZone(zoneId);
        return bonusService.listCountersToday(zone);
    }

    @GetMapping("{cid}")
    @Transactional(readOnly = true)
    public BonCounter1DaoCounter getCounter(@PathVariable("zid") final Integer zoneId, @PathVariable("cid") final Integer counterId) {
        Zone zone = entityLoader.loadZone(zoneId);
        return bonusService.getCounterById(counterId, zone);
    }

    /**
     * The boolean from the service is not used, so an unknown id, or one from another zone, leaves
     * the data unchanged and still returns normally.
     */
    @DeleteMapping("{cid}")
    @Transactional
    public void deleteCounter(@PathVariable("zid") final Integer zoneId, @PathVariable("cid") final Integer counterId) {
        Zone zone = entityLoader.loadZone(zoneId);
        bonusService.deleteCounterById(counterId, zone);
    }

    /**
     * Only name and max are read from the body, and the new counter is reported with a current
     * value of 0. The service takes max as an int, so the body must supply it.
     */
    @PostMapping
    @Transactional
    public BonCounter1DaoCounter addCounter(@PathVariable("zid") final Integer zoneId, @RequestBody final BonCounter1DaoCounter uiCounter) {
        Zone zone = entityLoader.loadZone(zoneId);
        return bonusService.addCounter(uiCounter.getName(), uiCounter.getMax(), zone);
    }

    /**
     * The id comes from the body, not the path. The changed rule is re-read in the same
     * transaction, so the response shows the new name and max with today's value. An unknown or
     * foreign id yields 404, and a name clash yields 409.
     */
    @PutMapping
    @Transactional
    public BonCounter1DaoCounter updateCounter(@PathVariable("zid") final Integer zoneId, @RequestBody final BonCounter1DaoCounter uiCounter) {
        Zone zone = entityLoader.loadZone(zoneId);
        bonusService.updateRule(uiCounter.getId(), uiCounter.getName(), uiCounter.getMax(), zone);
        return bonusService.getCounterById(uiCounter.getId(), zone);
    }

    /**
     * Overwrites today's value of the counter named by the body's id instead of adding to it, and
     * creates today's usage row first if none exists.
     */
    @PutMapping("set-value")
    @Transactional
    public void setCounter(@PathVariable("zid") final Integer zoneId, @RequestBody final BonCounter1DaoCounterValue counterValue) {
        Zone zone = entityLoader.loadZone(zoneId);
        bonusService.setCounterValue(counterValue.getId(), counterValue.getValue(), zone);
    }

}
