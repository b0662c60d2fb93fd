@NullMarked
package de.melnoto.pcon.features.partners.tranzila;

import org.jspecify.annotations.NullMarked;
