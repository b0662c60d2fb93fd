/*
 * Inquiry Result: the shared balances plus one flag, SpecialFieldIsDescriptionValueMoneyAmount.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

class OneCardResultInquiry extends OneCardResultBase {

  /**
   * A primitive boolean, so it stays false when the flag is absent from the reply.
   */
  @JsonProperty("SpecialFieldIsDescriptionValueMoneyAmount")
  private boolean specialFieldIsDescriptionValueMoneyAmount;

  OneCardResultInquiry() {}

  /**
   * @return the specialFieldIsDescriptionValueMoneyAmount
   */
  public boolean isSpecialFieldIsDescriptionValueMoneyAmount() {
    return specialFieldIsDescriptionValueMoneyAmount;
  }
}
