/*
 * Vend-money Result: the shared balances plus the receipt text.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

class OneCardResultVendMoney extends OneCardResultBase {

  @JsonProperty("Receipt")
  private String receipt;

  OneCardResultVendMoney() {}

  /**
   * @return the receipt
   */
  public String getReceipt() {
    return receipt;
  }

}
