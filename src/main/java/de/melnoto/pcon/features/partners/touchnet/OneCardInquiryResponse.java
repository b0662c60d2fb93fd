/*
 * Maps a balance inquiry reply: the shared account fields plus a Result object with the balances.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OneCard inquiry response.
 */
class OneCardInquiryResponse extends OneCardAccountResponseBase {

  /**
   * OneCardRtrInquiryBalance reads BalanceNoCredit from this object.
   */
  @JsonProperty("Result")
  private OneCardResultInquiry result;

  OneCardInquiryResponse() {}

  /**
   * @return the result
   */
  public OneCardResultInquiry getResult() {
    return result;
  }
}
