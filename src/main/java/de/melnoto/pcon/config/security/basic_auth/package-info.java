/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package de.melnoto.pcon.config.security.basic_auth;

import org.jspecify.annotations.NullMarked;
