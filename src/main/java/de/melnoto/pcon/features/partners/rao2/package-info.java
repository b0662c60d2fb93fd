/**
 * Makes types in this package non-null by default under JSpecify unless annotated nullable.
 */
@NullMarked
package de.melnoto.pcon.features.partners.rao2;

import org.jspecify.annotations.NullMarked;
