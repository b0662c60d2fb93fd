/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package de.melnoto.pcon.features.legal;

import org.jspecify.annotations.NullMarked;
