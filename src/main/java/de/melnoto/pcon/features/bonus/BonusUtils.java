/*
 * Static helper that resolves a tariff name to its 1-based position in a Pdm's tariff list,
 * logging when the name is absent.
 */
package de.melnoto.pcon.features.bonus;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcontrol.utils.LoggerUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BonusUtils {

  private static final Logger log = LoggerFactory.getLogger(BonusUtils.class);

  private BonusUtils() {
    // Do nothing
  }

  /**
   * indexOf compares with equals, so the match is exact and case-sensitive, and the first
   * duplicate wins. For tariffs [A, B, C], "B" gives 1 + 1 = 2, and a missing name gives -1 after
   * the warning.
   */
  public static Integer findTariffIndexByTariffName(String wantedTariffName, Pdm pdm) {
    int tidx = pdm.getTariffInfos().stream().map(TariffInfo::getName).toList()
        .indexOf(wantedTariffName);

    if (tidx >= 0) {
      return tidx + 1;
    } else {
      // The guard skips building the capitalized Pdm description when warnings are off.
      if (log.isWarnEnabled()) {
        log
            .warn("{} does not contain expected tariff '{}'", StringUtils.capitalize(LoggerUtils.log(pdm)),
                wantedTariffName);
      }
      return -1;
    }
  }
}
