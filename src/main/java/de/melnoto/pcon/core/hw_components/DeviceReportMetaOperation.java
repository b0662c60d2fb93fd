/*
 * Maps the operation text of a hardware report to PUT, ADD or DELETE.
 */
package de.melnoto.pcon.core.hw_components;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

enum DeviceReportMetaOperation {
  PUT, ADD, DELETE;

  public static DeviceReportMetaOperation fromStrig(String operation) {
    var op = Optional.ofNullable(operation)
            .map(StringUtils::trim)
            .map(String::toLowerCase)
            .orElse("");
    // Matching ignores case and surrounding spaces, e.g. " Del " gives DELETE; null or blank gives
    // PUT and any other text throws.
    var result = switch (op) {
      case "add" -> ADD;
      case "del" -> DELETE;
      case "put", "" -> PUT;
      default -> throw new IndexOutOfBoundsException("Operations " + op + "is not supported.");
    };
    return result;
  }
}
