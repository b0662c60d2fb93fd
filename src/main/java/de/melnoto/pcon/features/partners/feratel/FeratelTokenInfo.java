package de.melnoto.pcon.features.partners.feratel;

import java.time.LocalDateTime;

/**
 * Combined token information.
 *
 * @param expiration Expiration date and time.
 * @param value Token value.
 */
record FeratelTokenInfo(LocalDateTime expiration, String value) {
  /**
   * Sentinel dated LocalDateTime.MIN, before any real expiration.
   */
  public static final FeratelTokenInfo INVALID = new FeratelTokenInfo(LocalDateTime.MIN, "");
}
