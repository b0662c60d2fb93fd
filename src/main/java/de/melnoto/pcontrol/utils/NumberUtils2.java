/*
 * Static helper widening a boxed Short to Integer, passing null through.
 */
package de.melnoto.pcontrol.utils;

public final class NumberUtils2 {

  private NumberUtils2() {

  }

  public static final Integer shortToInteger(final Short s) {
    if (s != null)
      return (int) s.shortValue();
    return null;
  }

}
