package de.melnoto.pcon.features.partners.ftt;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * FTT web resource response as returned by API registering the payment.
 *
 * @param status Response status. Response indicates success when status is {@link #STATUS_OK}.
 * @param uppid FTT payment ID.
 * @param errorCode Error code, if status is set to {@link #STATUS_ERROR}.
 * @param errorText Error text, if status is set to {@link #STATUS_ERROR}.
 */
public record FttResponse(
    @JsonProperty("Status") String status,
    @JsonProperty("UPPID") Long uppid,
    @JsonProperty("ErrorCode") String errorCode,
    @JsonProperty("ErrorCommand") String errorText) {

  /**
   * Only the exact status "OK" counts as success. A null status, "ERR" or any other value is a
   * failure.
   */
  public static final String STATUS_OK = "OK";
  public static final String STATUS_ERROR = "ERR";

  public boolean success() {
    return FttResponse.STATUS_OK.equals(status());
  }

  @JsonProperty("Status")
  public String status() {
    return status;
  }

  @JsonProperty("UPPID")
  public Long uppid() {
    return uppid;
  }

  @JsonProperty("ErrorCode")
  public String errorCode() {
    return errorCode;
  }

  /**
   * Bound to the JSON field "ErrorCommand", although the accessor is named errorText.
   */
  @JsonProperty("ErrorCommand")
  public String errorText() {
    return errorText;
  }
}
