/*
 * Holds static helpers shared by the RAO requests; the private constructor keeps the class from
 * being instantiated.
 */
package de.melnoto.pcon.features.partners.rao;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

class RaoUtils {

  private RaoUtils() {

  }

  /**
   * Returns both strings as a pair only if neither is null, empty or whitespace.
   */
  static Optional<Pair<String, String>> createCompletePair(String key, String value) {
    final var isKeyValid = StringUtils.isNotBlank(key);
    final var isValueValid = StringUtils.isNotBlank(value);
    if (isKeyValid && isValueValid) {
      return Optional.of(Pair.of(key, value));
    }
    return Optional.empty();
  }

}
