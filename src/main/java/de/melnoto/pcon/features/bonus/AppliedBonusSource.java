/*
 * Origins of an applied bonus, stored by name in the database and also decodable from a position
 * through fromValue.
 */
package de.melnoto.pcon.features.bonus;

import de.melnoto.pcon.model.EnumIndexOutOfBoundsException;

public enum AppliedBonusSource {

  NOT_USED,
  TARIFF,
  SPECIAL_CARD,
  DEFAULT,
  SERVER,
  DEBT;

  /**
   * Maps a position to a constant: 0 gives NOT_USED and 5 gives DEBT; null gives null, and 6 or a
   * negative value becomes EnumIndexOutOfBoundsException. Constant order is therefore part of the
   * encoding.
   */
  public static AppliedBonusSource fromValue(Integer value) {
    if (value == null) {
      return null;
    }
    try {
      return AppliedBonusSource.values()[value];
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new EnumIndexOutOfBoundsException(value,
          AppliedBonusSource.class);
    }
  }

}
