/**
 * Makes types in this package non-null by default for JSpecify.
 */
@NullMarked
package de.melnoto.pcon.features.partners.common.token_manager;

import org.jspecify.annotations.NullMarked;
