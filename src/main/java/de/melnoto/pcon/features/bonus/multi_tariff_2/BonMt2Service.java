/*
 * Holds the data access for multi tariff 2 bonuses: rule lookup by plate and zone, per-zone
 * configuration, bulk upsert of imported rules, recording and counting uses, and a weekly clean
 * up. The offer request reads rules, config and today's count through it, while the use request
 * writes usage rows. Zone-wide rule streams, pages and deletes are passed straight on to the rule
 * repository. The constructor receives the three repositories and the entity manager used for
 * native SQL.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class BonMt2Service {
    private static final Logger log = LoggerFactory.getLogger(BonMt2Service.class);

    private BonMt2RuleRepository ruleRepo;
    private BonMt2UsageRepository usageRepo;
    private BonMt2ConfigRepository configRepo;
    private EntityManager entityManager;

    /**
     * One imported row. Its fields fill the first five insert columns in order, and the zone id is
     * supplied once per batch.
     */
    record ImportRule(String lpn, OffsetDateTime validFrom, OffsetDateTime validTo, String tariffName, Integer expiryToleranceInDays) {}

    BonMt2Service(BonMt2RuleRepository ruleRepo, BonMt2UsageRepository usageRepo,
        BonMt2ConfigRepository configRepo, EntityManager entityManager) {
        this.ruleRepo = ruleRepo;
        this.usageRepo = usageRepo;
        this.configRepo = configRepo;
        this.entityManager = entityManager;
    }

    @Transactional(readOnly = true)
    Optional<BonMt2ConfigEntity> getZoneConfig(Zone zone) {
        return configRepo.findByZone(zone);
    }

    @Transactional(readOnly = true)
    public Optional<BonMt2RuleEntity> findRule(String lpn, Zone zone) {
        return ruleRepo.findByLpnAndZone(lpn, zone);
    }

    @Transactional(readOnly = true)
    public Optional<BonMt2RuleEntity> findRule(String lpn, Pdm pdm) {
        return ruleRepo.findByLpnAndZone(lpn, pdm.getZone());
    }

    @Transactional
    public void upsertRulesWithMultiValuesSql(Integer zoneId, List<ImportRule> rules) {
        // An empty batch returns early, since an INSERT without any VALUES rows is not valid SQL.
        if (rules.isEmpty()) {
            return;
        }
        var sql = new StringBuilder(
            "INSERT INTO control.bonus_lpn_mt2_rule (lpn, valid_from, valid_to, tariff_name, expiry_tolerance, zone_id) VALUES ");
        // Adds one placeholder group per rule. For example, two rules give (?, ?, ?, ?, ?, ?),(?,
        // ?, ?, ?, ?, ?).
        for (int i = 0; i < rules.size(); i++) {
            if (i > 0) {
                sql.append(',');
            }
            sql.append("(?, ?, ?, ?, ?, ?)");
        }
        // Rows whose plate and zone already exist are updated in place, keeping lpn and zone_id. A
        // batch must not hold the same plate twice, because PostgreSQL rejects a DO UPDATE that
        // would touch one row twice.
        sql.append(" ON CONFLICT ON CONSTRAINT uk_bonus_lpn_mt2__lpn_zone ");
        sql.append("DO UPDATE SET valid_from = EXCLUDED.valid_from, valid_to = EXCLUDED.valid_to, tariff_name = EXCLUDED.tariff_name, ");
        sql.append("expiry_tolerance = EXCLUDED.expiry_tolerance");

        Query query = entityManager.createNativeQuery(sql.toString());
        // Positional parameters are 1-based and follow the column order. With two rules, the
        // second rule's lpn is parameter 7.
        int param = 1;
        for (var rule : rules) {
            query.setParameter(param++, rule.lpn());
            query.setParameter(param++, rule.validFrom());
            query.setParameter(param++, rule.validTo());
            query.setParameter(param++, rule.tariffName());
            query.setParameter(param++, rule.expiryToleranceInDays());
            query.setParameter(param++, zoneId);
        }

        query.executeUpdate();
    }

    /**
     * Counts number of usage of rules for the given PDM's zone on the current day.
     * The day is defined by the given time zone.
     * @param lpn subscribed license plate number
     * @param pdmZone zone PDM belongs to
     * @param timeZone time zone configured at the PDM
     * @return number of usages of bonus in PDM's zone on the current day in the PDM's time zone
     */
    @Transactional(readOnly = true)
    public int countUsageTodayInPdmZone(String lpn, Zone pdmZone, ZoneId timeZone) {
        // Today is taken in the PDM's time zone, and the bounds are that day's start and the next
        // day's start. On a daylight-saving switch the window is therefore 23 or 25 hours long.
        // Spring Data's Between includes both ends.
        var today = ZonedDateTime.now(timeZone).toLocalDate();
        var startOfDay = today.atStartOfDay(timeZone)
            .toOffsetDateTime();
        var endOfDay = today.plusDays(1).atStartOfDay(timeZone).toOffsetDateTime();

        return usageRepo.countByLpnAndPdmZoneAndUsedBetween(lpn, pdmZone, startOfDay, endOfDay);
    }

    /**
     * Records bonus usage for the given usage of PDM.
     * @param lpn applied rule's LPN
     * @param pdm PDM enabled the rule
     * @param usedAt usage date time
     */
    @Transactional
        public void recordUsage(String lpn, Pdm pdm, OffsetDateTime usedAt) {

        var usage = new BonMt2UsageEntity();
        usage.setLpn(lpn);
        usage.setPdm(pdm);
        usage.setUsed(usedAt);

        // Each call inserts a new row. Calling twice for the same use counts it twice.
        usageRepo.save(usage);
    }

    /**
     * Runs on Saturdays at 03:16:00 in the server's time zone. Spring cron fields are second,
     * minute, hour, day, month and weekday.
     */
    @Scheduled(cron = "0 16 3 * * SAT")
    @Transactional
    public void deleteOldRecords() {
        log.info("Running clean up of 'multi tariff 2'.");
        var deletedRules = ruleRepo.deleteExpiredEntries();

        // delete usages older than 30 days
        var deletedUsages = usageRepo.deleteByUsedBefore(OffsetDateTime.now().minusDays(30));

        log.info("Cleaned up bonus 'multi tariff 2'. Deleted {} rules and {} usages.", deletedRules, deletedUsages);
    }

    /**
     * Returns a lazy stream; the caller has to consume and close it inside a transaction.
     */
    public Stream<BonMt2RuleEntity> streamRules(Zone zone) {
        return ruleRepo.streamByZoneOrderByLpn(zone);
    }

    public void deleteRules(Zone zone) {
        ruleRepo.deleteByZone(zone);
    }

    Page<BonMt2RuleEntity> findByZone(Zone zone, Pageable pageable) {
        return ruleRepo.findByZone(zone, pageable);
    }

}
