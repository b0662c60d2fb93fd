/**
 * Makes the package null-marked, so its unannotated types are non-null by default.
 */
@NullMarked
package de.melnoto.pcon.repositories.pdm;

import org.jspecify.annotations.NullMarked;
