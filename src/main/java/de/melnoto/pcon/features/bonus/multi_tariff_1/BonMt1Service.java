/*
 * Service behind the multi-tariff-1 bonus. It clears and bulk-inserts a zone's LPN rules for the
 * Excel import, and it maps a plate to a tariff index for real-time offers. Inserts bypass the
 * repository and go through one native multi-row statement per call.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_1;

import de.melnoto.pcon.features.bonus.BonusUtils;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class BonMt1Service {
    private final BonMt1Repository bonusRepo;
    private final EntityManager entityManager;

    /**
     * One import row, holding the parsed plate and the id of the resolved tariff info; the zone is
     * supplied once per batch.
     */
    record ImportRule(String lpn, Integer tariffInfoId) {
    }

    BonMt1Service(
            BonMt1Repository bonusRepo,
            EntityManager entityManager) {
        this.bonusRepo = bonusRepo;
        this.entityManager = entityManager;
    }

    @Transactional
    public int deleteLpnEntries(final Zone zone) {
        return bonusRepo.deleteByZone(zone);
    }

    @Transactional
    public void addLpnEntriesWithMultiValuesSql(
            Integer zoneId,
            List<ImportRule> entries) {
        // An empty list returns early, since a VALUES clause without rows would be invalid SQL.
        if (entries.isEmpty()) {
            return;
        }
        // We construct a native SQL INSERT statement containing multiple VALUES rows.
        // We use positional parameters (?) for security (to prevent SQL injection)
        // and simplicity in the loop.
        StringBuilder sql = new StringBuilder(
                "INSERT INTO control.bonus_lpn_mt1_rule (lpn, tariff_info_id, zone_id) VALUES ");

        // Generate placeholders: (?, ?, ?), (?, ?, ?), (?, ?, ?), ...
        for (int i = 0; i < entries.size(); i++) {
            // Example: two entries produce VALUES (?, ?, ?),(?, ?, ?).
            if (i > 0) {
                sql.append(',');
            }
            sql.append("(?, ?, ?)");
        }

        Query query = entityManager.createNativeQuery(sql.toString());

        // Positional parameters are 1-based and bound in the same column order as the INSERT,
        // three per entry, so the second entry uses positions 4 to 6.
        int param = 1;
        for (ImportRule entry : entries) {
            query.setParameter(param++, entry.lpn());
            query.setParameter(param++, entry.tariffInfoId());
            query.setParameter(param++, zoneId);
        }

        // Native execution writes the rows directly, without creating managed entities in the
        // persistence context.
        query.executeUpdate();
    }

    @Transactional(readOnly = true)
    public int findTariffIndex(String lpn, Pdm pdm) {
        // A PDM without a zone gives -1, which differs from the 0 returned when the zone has no
        // rule for the plate. Otherwise, BonusUtils converts the rule's tariff name into an index
        // for that PDM.
        if (pdm.getZone() == null) {
            return -1;
        }
        return bonusRepo.findByLpnAndZone(lpn, pdm.getZone())
                .map(rule -> BonusUtils.findTariffIndexByTariffName(rule.getTariffInfo().getName(), pdm))
                .orElse(0);
    }
}
