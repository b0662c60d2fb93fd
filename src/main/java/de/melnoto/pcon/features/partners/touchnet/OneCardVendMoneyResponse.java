/*
 * Represents the response to a vend money call. Its vend money result is bound from the JSON
 * property Result.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

class OneCardVendMoneyResponse extends OneCardAccountResponseBase {

  @JsonProperty("Result")
  private OneCardResultVendMoney result;

  public OneCardResultVendMoney getResult() {
    return result;
  }
}
