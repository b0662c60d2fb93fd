/*
 * Holds the operation of a hardware report, read from the JSON field op, with PUT as default.
 */
package de.melnoto.pcon.core.hw_components;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

record DeviceReportMetaInf(DeviceReportMetaOperation operation) {
  public static String NODE_NAME = "@meta";

  @JsonCreator
  static DeviceReportMetaInf fromJson(@JsonProperty("op") String operation) {
    // Null or blank text gives PUT; unknown text makes fromStrig throw.
    var op = DeviceReportMetaOperation.fromStrig(operation);
    return new DeviceReportMetaInf(op);
  }

  static DeviceReportMetaInf defaultValue() {
    return new DeviceReportMetaInf(DeviceReportMetaOperation.PUT);
  }
}
