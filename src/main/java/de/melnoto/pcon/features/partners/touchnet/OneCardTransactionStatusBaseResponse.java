/*
 * Acts as the root of the transaction-status responses, which Jackson deserializes
 * polymorphically. The ResultType property in the JSON selects the Unknown, Inquiry or VendMoney
 * subtype, and every subtype inherits the OneCard transaction ID and the completed flag. The
 * sealed permits lists and the final subclasses limit the concrete types to these three registered
 * names.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME,
              include = As.PROPERTY,
              property = "ResultType")
@JsonSubTypes({
    @Type(value = OneCardTransactionStatusUnknownResponse.class, name = "Unknown"),
    @Type(value = OneCardTransactionStatusInquiryResponse.class, name = "Inquiry"),
    @Type(value = OneCardTransactionStatusVendMoneyResponse.class, name = "VendMoney") })
abstract sealed class OneCardTransactionStatusBaseResponse
    extends OneCardResponse
    permits OneCardTransactionStatusUnknownResponse, OneCardTransactionStatusAccountResponse {

  @JsonProperty("OneCardTransID")
  private String oneCardTransId;
  // A missing IsCompleted property leaves this at false.
  @JsonProperty("IsCompleted")
  private boolean completed;

  public String getOneCardTransId() {
    return oneCardTransId;
  }

  public boolean isCompleted() {
    return completed;
  }

}
