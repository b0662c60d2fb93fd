/*
 * Holds a bonus duration, price and tariff that are set only through its five constructors and
 * then read back through the BonusValue getters. There are no setters, so the values stay fixed
 * after construction.
 */
package de.melnoto.pcon.features.bonus;

import de.melnoto.pcon.model.TariffInfo;

import java.math.BigDecimal;
import java.time.Duration;

public class CustomBonusValue implements BonusValue {

  private Duration duration;
  private BigDecimal price;
  private TariffInfo tariff;

  /**
   * A duration-only bonus gets price zero and no tariff.
   */
  public CustomBonusValue(Duration duration) {
    this.duration = duration;
    this.price = BigDecimal.ZERO;
  }

  /**
   * A price-only bonus gets Duration.ZERO.
   */
  public CustomBonusValue(BigDecimal price) {
    this.duration = Duration.ZERO;
    this.price = price;
  }

  /**
   * Tariff-only leaves the duration and price null, so here getPrice returns null rather than the
   * zero the other constructors use.
   */
  public CustomBonusValue(TariffInfo tariff) {
    this.tariff = tariff;
  }

  /**
   * No tariff is set, so getTariff returns null.
   */
  public CustomBonusValue(Duration duration, BigDecimal price) {
    this.duration = duration;
    this.price = price;
  }

  public CustomBonusValue(Duration duration, BigDecimal price, TariffInfo tariff) {
    this.duration = duration;
    this.price = price;
    this.tariff = tariff;
  }

  @Override
  public Duration getDuration() {
    return duration;
  }

  @Override
  public BigDecimal getPrice() {
    return price;
  }

  @Override
  public TariffInfo getTariff() {
    return tariff;
  }
}
