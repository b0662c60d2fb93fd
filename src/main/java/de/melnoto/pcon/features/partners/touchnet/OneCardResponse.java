package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Common part of all OneCard responses.
 */
class OneCardResponse {

  /**
   * Only "OK" counts as success in OneCardApiService; any other value is turned into an exception.
   */
  @JsonProperty("Status")
  private String status;

  /**
   * Carries the error code and message when Status is not "OK".
   */
  @JsonProperty("ResponseStatus")
  private OneCardResponseStatus responseStatus;

  OneCardResponse() {}

  /**
   * @return the status
   */
  public String getStatus() {
    return status;
  }

  /**
   * @return the responseStatus
   */
  public OneCardResponseStatus getResponseStatus() {
    return responseStatus;
  }

}
