/**
 * Types in this package are non-null by default unless annotated otherwise.
 */
@NullMarked
package de.melnoto.pcon.features.rtb;

import org.jspecify.annotations.NullMarked;
