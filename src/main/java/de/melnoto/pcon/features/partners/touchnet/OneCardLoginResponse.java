/*
 * Maps the operator login reply, whose Result value is the session ID string.
 */
package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OneCard login response.
 */
class OneCardLoginResponse extends OneCardResponse {

  /**
   * This session ID is the one that the other OneCardApiService calls expect as sessionId.
   */
  @JsonProperty("Result")
  private String sessionId;

  OneCardLoginResponse() {}

  /**
   * @return the sessionId
   */
  public String getSessionId() {
    return sessionId;
  }
}
