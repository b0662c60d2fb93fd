/*
 * Holds the counting logic. Rules define a named counter with a maximum per zone, and usage rows
 * store one value per rule per calendar day. The day is taken in the time zone of the zone's area,
 * so reads, sets and increments made on the same local day address the same row. Reads pair each
 * rule with today's usage, defaulting to 0, and writes create today's row lazily before changing
 * it. Lookups by id are scoped by zone, so a rule from another zone behaves like a missing one,
 * and a weekly job purges old usage rows.
 */
package de.melnoto.pcon.features.bonus.counter1;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
class BonCounter1Service {

    private static final Logger log = LoggerFactory.getLogger(BonCounter1Service.class);
    /**
     * A separate logger name receives audit lines for user actions, apart from the class logger
     * used for housekeeping.
     */
    private static final Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.BonusCounter1");

    private BonCounter1RuleRepository ruleRepo;
    private BonCounter1UsageRepository usageRepo;
    private SecurityService securityService;

    public BonCounter1Service(
            BonCounter1RuleRepository ruleRepo,
            BonCounter1UsageRepository usageRepo,
            SecurityService securityService
    ) {
        this.ruleRepo = ruleRepo;
        this.usageRepo = usageRepo;
        this.securityService = securityService;
    }

    /**
     * Fetches every rule of the zone paired with today's usage value in one query. A rule with no
     * row for today has a null second tuple element and is reported as 0, so a rule created this
     * morning and never changed shows current 0.
     */
    @Transactional(readOnly = true)
    public List<BonCounter1DaoCounter> listCountersToday(Zone zone) {
        return ruleRepo.findAllByZoneWithUsageByDate(zone, todaysDate(zone)).stream()
                .map(t -> {
                    BonCounter1RuleEntity r = t.get(0, BonCounter1RuleEntity.class);
                    Integer currentValue = Optional.ofNullable(t.get(1, Integer.class)).orElse(0);
                    return new BonCounter1DaoCounter(r.getId(), r.getName(), r.getMax(), currentValue);
                })
                .collect(Collectors.toList());
    }

    /**
     * Builds the whole list for the zone and picks the matching id, so the result carries today's
     * value. An id that is unknown or belongs to another zone gives the same 404.
     */
    @Transactional(readOnly = true)
    public BonCounter1DaoCounter getCounterById(Integer counterId, Zone zone) {
        return listCountersToday(zone).stream()
                .filter(r -> r.getId().equals(counterId))
                .findAny()
                .orElseThrow(BonCounter1Service::ruleNotAccessibleException);
    }

    /**
     * Names are unique within a zone, and a duplicate gives 409. The saved rule is wrapped with a
     * current value of 0 without creating a usage row; that row is made on the first set or
     * increment.
     */
    @Transactional
    public BonCounter1DaoCounter addCounter(String counterName, int maxValue, Zone zone) {
        if (ruleRepo.findByNameAndZone(counterName, zone).isPresent()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Counter name already exist");
        }
        BonCounter1RuleEntity cre = new BonCounter1RuleEntity();
        cre.setName(counterName);
        cre.setMax(maxValue);
        cre.setZone(zone);
        return new BonCounter1DaoCounter(ruleRepo.save(cre), 0);
    }

    /**
     * Returns false instead of failing when the id is unknown or the rule's zone does not equal
     * the given zone.
     */
    @Transactional
    public boolean deleteCounterById(Integer counterId, Zone zone) {
        Optional<BonCounter1RuleEntity> counterRule = ruleRepo.findById(counterId);
        if (counterRule.isEmpty()) {
            return false;
        }
        BonCounter1RuleEntity rule = counterRule.get();
        if (!Objects.equals(rule.getZone(), zone)) {
            return false;
        }
        ruleRepo.delete(rule);
        return true;
    }

    /**
     * The name check excludes the rule itself, so an unchanged name passes. There is no save call:
     * the rule is a managed entity loaded in this transaction, and the new name and max are
     * written when it commits.
     */
    @Transactional
    public void updateRule(Integer ruleId, String counterName, Integer maxValue, Zone zone) {
        if (ruleRepo.findByNameAndZoneAndIdNot(counterName, zone, ruleId).isPresent()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Counter name already exist");
        }
        BonCounter1RuleEntity rule = ruleRepo.findByIdAndZone(ruleId, zone).orElseThrow(BonCounter1Service::ruleNotAccessibleException);
        rule.setName(counterName);
        rule.setMax(maxValue);
    }

    @Transactional(readOnly = true)
    public BonCounter1RuleEntity findRuleById(int ruleId, Zone zone) {
        return ruleRepo.findByIdAndZone(ruleId, zone).orElseThrow(BonCounter1Service::ruleNotAccessibleException);
    }

    /**
     * Sets an absolute value. The audit line is built only when info logging is enabled, so the
     * current user is looked up only in that case.
     */
    @Transactional
    public void setCounterValue(Integer ruleId, Integer value, Zone zone) {
        BonCounter1RuleEntity rule = findRuleById(ruleId, zone);
        LocalDate todaysDate = todaysDate(rule.getZone());
        BonCounter1UsageEntity usage = usageRepo.findByRuleAndDate(rule, todaysDate)
                .orElseGet(() -> createNewUsageEntity(rule, todaysDate));
        usage.setCurrent(value);
        if (actionLogger.isInfoEnabled()) {
            KcUser user = securityService.currentUser();
            actionLogger.info("{} set value of counter '{}' in {} to {}.", StringUtils.capitalize(LoggerUtils.log(user)), rule.getName(), LoggerUtils.log(zone), value);
        }
    }

    /**
     * Adds the increment to today's value, starting from a new row at 0. With no row yet, an
     * increment of 3 gives 3, and a following increment of 2 gives 5. An unknown name changes
     * nothing and returns a counter with a null id and -1 for both max and current.
     */
    @Transactional
    public BonCounter1DaoCounter incrementeCounterValue(String name, int increment, Zone zone) {
        Optional<BonCounter1RuleEntity> ruleO = ruleRepo.findByNameAndZone(name, zone);
        if (ruleO.isPresent()) {
            BonCounter1RuleEntity rule = ruleO.get();
            LocalDate todaysDate = todaysDate(rule.getZone());
            BonCounter1UsageEntity usage = usageRepo.findByRuleAndDate(rule, todaysDate)
                .orElseGet(() -> createNewUsageEntity(rule, todaysDate));
            usage.setCurrent(usage.getCurrent() + increment);
            return new BonCounter1DaoCounter(rule.getId(), rule.getName(), rule.getMax(), usage.getCurrent());
        }
        return new BonCounter1DaoCounter(null, name, -1, -1);
    }

    /**
     * Runs Saturdays at 03:16 and deletes usage rows dated before seven days ago on the server
     * clock, not in any zone's time zone. A run on day D removes rows for D-8 and earlier and
     * keeps D-7.
     */
    @Scheduled(cron = "0 16 3 * * SAT")
    @Transactional
    public void cleanup() {
        LocalDate dateToCleanEnd = LocalDate.now().minusDays(7);
        int deletedUsages = usageRepo.deleteByDateBefore(dateToCleanEnd);
        log.info("Cleaned up bonus 'counter 1'. Deleted {} usages.", deletedUsages);
    }

    /**
     * The area's local midnight decides when a new day's row is used: at 23:30 UTC, an area at
     * UTC+2 is already on the next date.
     */
    private static LocalDate todaysDate(Zone zone) {
        return ZonedDateTime.now(ZoneId.of(zone.getArea().getTimeZoneName())).toLocalDate();
    }

    /**
     * The same 404 is used for missing and foreign rules, so a caller cannot tell which case
     * applied.
     */
    public static final ResponseStatusException ruleNotAccessibleException() {
        return new ResponseStatusException(HttpStatus.NOT_FOUND, "Counting rule either does not exist or it is not accessible.");
    }

    /**
     * Persists a row at 0 for the rule and day, which the caller then sets or adds to; the
     * rule-and-day unique constraint allows only one such row.
     */
    private BonCounter1UsageEntity createNewUsageEntity(BonCounter1RuleEntity rule, LocalDate todaysDate) {
        BonCounter1UsageEntity u = new BonCounter1UsageEntity();
        u.setRule(rule);
        u.setDate(todaysDate);
        u.setCurrent(0);
        return usageRepo.save(u);
    }

}
