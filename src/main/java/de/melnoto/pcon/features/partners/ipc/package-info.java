@NullMarked
package de.melnoto.pcon.features.partners.ipc;

import org.jspecify.annotations.NullMarked;
