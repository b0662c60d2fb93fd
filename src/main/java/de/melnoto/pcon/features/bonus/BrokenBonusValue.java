/*
 * A BonusValue whose duration, price and tariff all return null. It overrides the zero-price
 * default, so callers get null for every field.
 */
package de.melnoto.pcon.features.bonus;

import de.melnoto.pcon.model.TariffInfo;

import java.math.BigDecimal;
import java.time.Duration;

public class BrokenBonusValue implements BonusValue {

  @Override
  public Duration getDuration() {
    return null;
  }

  @Override
  public BigDecimal getPrice() {
    return null;
  }

  @Override
  public TariffInfo getTariff() {
    return null;
  }
}
