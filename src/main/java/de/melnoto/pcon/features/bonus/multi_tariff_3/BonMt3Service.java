package de.melnoto.pcon.features.bonus.multi_tariff_3;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class BonMt3Service {

  private final static Logger log = LoggerFactory.getLogger(BonMt3Service.class);

  private final BonMt3Repository bonusRepo;
  private final EntityManager entityManager;

  /**
   * Single rule row for bulk import.
   *
   * @param psn          card
   * @param tariffInfoId assigned tariff id
   */
  record ImportRule(Integer psn, Integer tariffInfoId) {}

  BonMt3Service(BonMt3Repository bonusRepo, EntityManager entityManager) {
    this.bonusRepo = bonusRepo;
    this.entityManager = entityManager;
  }

  /**
   * <p>
   * Delete all rules for given zone.
   *
   * @param zone for which to delete
   * @return number of deleted rules
   */
  @Transactional
  public int deletePsnEntries(Zone zone) {
    // A bulk JPQL delete. Rule entities already loaded in the persistence context are not updated
    // by it.
    return bonusRepo.deleteByZone(zone);
  }

  /**
   * Inserts all list elements with one multi-values SQL insert statement.
   *
   * @param zoneId for which rule is inserted
   * @param entries list of entries to be inserted
   */
  @Transactional
  public void addPsnEntriesWithMultiValuesSql(Integer zoneId, List<ImportRule> entries) {
    // With no entries the statement would end in "VALUES " and be invalid SQL.
    if (entries.isEmpty()) {
      return;
    }
    // For 2 entries this builds "... VALUES (?, ?, ?),(?, ?, ?)" with parameters 1 to 6.
    final StringBuilder sql = new StringBuilder(
        "INSERT INTO control.bonus_psn_mt1_rule (psn, tariff_info_id, zone_id) VALUES ");
    for (int i = 0; i < entries.size(); i++) {
      if (i > 0) {
        sql.append(',');
      }
      sql.append("(?, ?, ?)");
    }
    final Query query = entityManager.createNativeQuery(sql.toString());
    // Positional parameters are 1-based and follow the column order psn, tariff_info_id, zone_id.
    int param = 1;
    for (ImportRule entry : entries) {
      query.setParameter(param++, entry.psn());
      query.setParameter(param++, entry.tariffInfoId());
      query.setParameter(param++, zoneId);
    }
    query.executeUpdate();
  }

  /**
   * <p>
   * Find <em>tariff index</em> for given PDM and PSN. Zone of PDM is fetched for this purpose.
   *
   * @param psn card
   * @param pdm {@link Pdm} of interaction
   * @return index > 0, if match was found, 0 if no rule exists, else -1
   * @see Pdm#getTariffInfos() for PDM's tariff mapping
   */
  @Transactional(readOnly = true)
  public int findTariffIndex(Integer psn, Pdm pdm) {
    // Without a zone no rule can apply, so -1 is returned without a lookup.
    if (pdm.getZone() == null) {
      return -1;
    }
    return bonusRepo.findByPsnAndZone(psn, pdm.getZone()).map(rule -> {
      TariffInfo ti = rule.getTariffInfo();
      // indexOf compares by TariffInfo.equals. A match at position 2 returns 3.
      int tidx = pdm.getTariffInfos().indexOf(ti);
      if (tidx >= 0) {
        // list index is zero-based, the returned tariff index is 1-based
        return tidx + 1;
      }
      log.warn("{} does not contain expected tariff '{}'", StringUtils.capitalize(LoggerUtils.log(pdm)),
          ti.getName());
      // -1 separates "rule exists but its tariff is not assigned to this PDM" from 0, meaning no
      // rule.
      return -1;
    }).orElse(0);
  }

}
