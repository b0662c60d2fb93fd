@NullMarked
package de.melnoto.pcon.features.partners.smart_parking;

import org.jspecify.annotations.NullMarked;
