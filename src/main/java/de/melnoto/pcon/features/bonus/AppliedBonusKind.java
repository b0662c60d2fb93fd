/*
 * Bonus kinds saved by name into the applied_bonus_kind database enum, so the constant names are
 * the stored values.
 */
package de.melnoto.pcon.features.bonus;

public enum AppliedBonusKind {

  BASIC_1,
  BASIC_2

}
