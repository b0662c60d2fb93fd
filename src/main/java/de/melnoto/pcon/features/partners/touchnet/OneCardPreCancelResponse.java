/*
 * Maps the reply to cancelling a pre-initiated transaction. It extends the login response and
 * reads Result as a boolean.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OneCard pre-cancel transaction response.
 */
class OneCardPreCancelResponse extends OneCardLoginResponse {

  @JsonProperty("Result")
  private boolean success;

  OneCardPreCancelResponse() {}

  /**
   * @return the success
   */
  public boolean isSuccess() {
    return success;
  }
}
