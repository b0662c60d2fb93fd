/*
 * Holds the account fields that OneCard returns alongside a transaction, for responses such as the
 * balance inquiry that extend it. Jackson fills the private fields through the @JsonProperty
 * names, and the getters only read them, so the values are fixed once a response is mapped.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OneCard account info shared by account related responses.
 * <p>
 * Ctor is package private as it is only used by Jackson.
 */
abstract class OneCardAccountResponseBase extends OneCardResponse {

  /**
   * A primitive boolean, so it stays false when IsCompleted is missing from the JSON.
   */
  @JsonProperty("IsCompleted")
  private boolean isCompleted;

  @JsonProperty("OneCardTransID")
  private String oneCardTransId;

  @JsonProperty("StandardAccountID")
  private String standardAccountId;

  @JsonProperty("DisplayAccountID")
  private String displayAccountId;

  @JsonProperty("DisplayAccountType")
  private String displayAccountType;

  @JsonProperty("AccountFullName")
  private String accountFullName;

  @JsonProperty("AccountPreferredName")
  private String accountPreferredName;

  OneCardAccountResponseBase() {}

  /**
   * @return the isCompleted
   */
  public boolean isCompleted() {
    return isCompleted;
  }

  /**
   * @return the oneCardTransId
   */
  public String getOneCardTransId() {
    // OneCardRtrInquiryBalance returns this value as the oneCardTransId mnemonic.
    return oneCardTransId;
  }

  public String getStandardAccountId() {
    return standardAccountId;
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

  public String getAccountPreferredName() {
    return accountPreferredName;
  }
}
