/*
 * A bonus amount in which only the duration is required; the price defaults to zero and the tariff
 * to null.
 */
package de.melnoto.pcon.features.bonus;

import de.melnoto.pcon.model.TariffInfo;

import java.math.BigDecimal;
import java.time.Duration;

public interface BonusValue {

  Duration getDuration();

  default BigDecimal getPrice() {
    return BigDecimal.ZERO;
  }

  default TariffInfo getTariff() {
    return null;
  }
}
