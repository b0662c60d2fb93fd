@NullMarked
package de.melnoto.pcon.features.partners.pagopa;

import org.jspecify.annotations.NullMarked;
