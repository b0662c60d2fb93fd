/*
 * Serves as the shared base for transaction-status responses that carry account details. The
 * inquiry and vend money subtypes inherit the standard account ID, display ID, display type and
 * full name, which Jackson binds from the PascalCase JSON properties. The class is sealed to those
 * two subtypes, which keeps the status hierarchy closed.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

abstract sealed class OneCardTransactionStatusAccountResponse
    extends OneCardTransactionStatusBaseResponse
    permits OneCardTransactionStatusInquiryResponse, OneCardTransactionStatusVendMoneyResponse {

  @JsonProperty("StandardAccountID")
  private String standardAccountID;
  @JsonProperty("DisplayAccountID")
  private String displayAccountId;
  @JsonProperty("DisplayAccountType")
  private String displayAccountType;
  @JsonProperty("AccountFullName")
  private String accountFullName;

  public String getStandardAccountID() {
    return standardAccountID;
  }

  public String getDisplayAccountId() {
    return displayAccountId;
  }

  public String getDisplayAccountType() {
    return displayAccountType;
  }

  public String getAccountFullName() {
    return accountFullName;
  }
}
