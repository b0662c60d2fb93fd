/*
 * Holds the transaction outcome and balance fields shared by the inquiry and vend-money Result
 * objects. Jackson fills the fields, and the getters only read them.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

abstract class OneCardResultBase {

  /**
   * A primitive boolean, so it defaults to false when TransactionPass is missing.
   */
  @JsonProperty("TransactionPass")
  private boolean transactionPass;

  /**
   * This numeric Status sits inside Result and is separate from the string Status checked in
   * OneCardApiService. It is null when absent.
   */
  @JsonProperty("Status")
  private Integer status;

  @JsonProperty("StatusMessage")
  private String statusMessage;

  @JsonProperty("BalancePlusCredit")
  private BigDecimal balancePlusCredit;

  /**
   * OneCardRtrInquiryBalance scales this value by the PDM's decimal places to form an integer.
   */
  @JsonProperty("BalanceNoCredit")
  private BigDecimal balanceNoCredit;

  /**
   * A boxed Integer, so a missing Units field reads as null rather than 0.
   */
  @JsonProperty("Units")
  private Integer units;

  OneCardResultBase() {}

  /**
   * @return the transactionPass
   */
  public boolean isTransactionPass() {
    return transactionPass;
  }

  /**
   * @return the status
   */
  public Integer getStatus() {
    return status;
  }

  /**
   * @return the statusMessage
   */
  public String getStatusMessage() {
    return statusMessage;
  }

  /**
   * @return the balancePlusCredit
   */
  public BigDecimal getBalancePlusCredit() {
    return balancePlusCredit;
  }

  /**
   * @return the balanceNoCredit
   */
  public BigDecimal getBalanceNoCredit() {
    return balanceNoCredit;
  }

  /**
   * @return the units
   */
  public Integer getUnits() {
    return units;
  }
}
