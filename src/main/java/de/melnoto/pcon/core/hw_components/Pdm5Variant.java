package de.melnoto.pcon.core.hw_components;

/**
 * All PDM 5 variants (incl. Prototype) known up to now.
 */
enum Pdm5Variant {
  /**
   * Plain constants without data; ordinal() follows this order.
   */
  SC, GK, OC, E2, PROTO, QUICK, MIFARE, MONEO
}
