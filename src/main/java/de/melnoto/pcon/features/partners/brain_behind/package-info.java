/**
 * Makes types in this package non-null by default for JSpecify.
 */
@NullMarked
package de.melnoto.pcon.features.partners.brain_behind;

import org.jspecify.annotations.NullMarked;
