/**
 * Makes unannotated type usages in this package non-null by default under JSpecify.
 */
@NullMarked
package de.melnoto.pcon.core.integration;

import org.jspecify.annotations.NullMarked;
