/*
 * Represents the vend money variant of the transaction status, chosen when ResultType is
 * VendMoney. Its result holds the balance and the receipt.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

final class OneCardTransactionStatusVendMoneyResponse
    extends OneCardTransactionStatusAccountResponse {

  @JsonProperty("VendMoneyResult")
  private OneCardResultVendMoney result;

  public OneCardResultVendMoney getResult() {
    return result;
  }
}
