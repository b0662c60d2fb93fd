/**
 * Types in this package are non-null by default unless marked nullable.
 */
@NullMarked
package de.melnoto.pcon.features.partners.feratel;

import org.jspecify.annotations.NullMarked;
