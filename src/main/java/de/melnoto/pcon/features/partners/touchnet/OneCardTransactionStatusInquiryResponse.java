/*
 * Represents the inquiry variant of the transaction status, chosen when ResultType is Inquiry. It
 * adds the inquiry result, which may be null.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

final class OneCardTransactionStatusInquiryResponse
    extends OneCardTransactionStatusAccountResponse {

  @JsonProperty("InquiryResult")
  private OneCardResultInquiry result;

  public OneCardResultInquiry getResult() {
    return result;
  }
}
