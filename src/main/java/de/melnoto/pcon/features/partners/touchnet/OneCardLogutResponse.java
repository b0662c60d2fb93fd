/*
 * Maps the operator logout reply, whose Result is read as a boolean.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OneCard logout response.
 */
class OneCardLogutResponse extends OneCardResponse {

  /**
   * Stays false when Result is absent.
   */
  @JsonProperty("Result")
  private boolean success;

  OneCardLogutResponse() {}

  /**
   * @return the success
   */
  public boolean isSuccess() {
    return success;
  }
}
