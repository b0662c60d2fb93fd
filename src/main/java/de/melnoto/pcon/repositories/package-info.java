/**
 * Treats every type use in this package as non-null unless annotated otherwise.
 */
@NullMarked
package de.melnoto.pcon.repositories;

import org.jspecify.annotations.NullMarked;
