/**
 * Declares that fields in every class of this package are non-null by default, per Spring's
 * null-safety annotations.
 */
@NonNullFields
package de.melnoto.pcon.core.user_data;

import org.springframework.lang.NonNullFields;
