/*
 * Maps the pre-initiate reply. The OneCardTransID it returns is what the later cancel, vend and
 * status requests send back.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OneCard pre-initiate transaction response.
 */
class OneCardPreInitResponse extends OneCardLoginResponse {

  /**
   * Read with getOneCardTransId and passed to transPreCancel, vendMoney or transactionResult.
   */
  @JsonProperty("OneCardTransID")
  private String oneCardTransId;

  OneCardPreInitResponse() {}

  /**
   * @return the oneCardTransId
   */
  public String getOneCardTransId() {
    return oneCardTransId;
  }
}
