/*
 * Turns a CashBoxLevel into a row for JSON output: the PDM id, the payment type, the level as
 * UiMoney and the last clearing as a local date-time in a given zone.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.CashBoxLevel;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.ui.controllers.model.UiMoney;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;

class UiCashBoxLevelRow {

  private int pdmId;

  /**
   * Serialized under the short name "pt".
   */
  @JsonProperty("pt")
  private PaymentType paymentType;

  private UiMoney amount;

  /**
   * Wall-clock time in the zone passed to of; no offset is kept.
   */
  private LocalDateTime lastClearing;

  /**
   * lastClearing is converted into the given time zone through DateTimeUtils.
   */
  public static UiCashBoxLevelRow of(final CashBoxLevel dm, ZoneId timeZone) {
    final UiCashBoxLevelRow result = new UiCashBoxLevelRow();
    result.pdmId = dm.getPdm().getId();
    result.paymentType = dm.getPaymentType();
    result.amount = new UiMoney(dm.getLevel(), dm.getCurrency());
    result.lastClearing = DateTimeUtils.toLocalDateTime(dm.getLastClearing(), timeZone);
    return result;
  }

  /**
   * Supplies "pt" as the payment type's numeric value, or null when no type is set.
   */
  @JsonGetter("pt")
  public Integer getPaymentTypeJson() {
    return paymentType == null ? null : paymentType.getValue();
  }

  public int getPdmId() {
    return pdmId;
  }

  public void setPdmId(int pdmId) {
    this.pdmId = pdmId;
  }

  public PaymentType getPaymentType() {
    return paymentType;
  }

  public void setPaymentType(PaymentType paymentType) {
    this.paymentType = paymentType;
  }

  public UiMoney getAmount() {
    return amount;
  }

  public void setAmount(UiMoney amount) {
    this.amount = amount;
  }

  public LocalDateTime getLastClearing() {
    return lastClearing;
  }

  public void setLastClearing(LocalDateTime lastClearing) {
    this.lastClearing = lastClearing;
  }
}
