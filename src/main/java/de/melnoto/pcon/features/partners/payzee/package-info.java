@NullMarked
package de.melnoto.pcon.features.partners.payzee;

import org.jspecify.annotations.NullMarked;
