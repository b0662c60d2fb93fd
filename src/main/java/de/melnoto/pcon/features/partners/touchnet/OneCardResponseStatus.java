package de.melnoto.pcon.features.partners.touchnet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error details of a OneCard response.
 */
class OneCardResponseStatus {

  /**
   * Kept as a string and parsed to int when the exception is built, so it must be numeric.
   */
  @JsonProperty("ErrorCode")
  private String errorCode;

  /**
   * Becomes the message of the thrown OneCardException.
   */
  @JsonProperty("Message")
  private String message;

  OneCardResponseStatus() {}

  /**
   * @return the errorCode
   */
  public String getErrorCode() {
    return errorCode;
  }

  /**
   * @return the message
   */
  public String getMessage() {
    return message;
  }
}
