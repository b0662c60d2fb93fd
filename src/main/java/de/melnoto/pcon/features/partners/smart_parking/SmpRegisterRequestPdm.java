package de.melnoto.pcon.features.partners.smart_parking;

import java.time.LocalDateTime;

import org.jspecify.annotations.Nullable;

/**
 * Represents PDM part of the request we receive.
 */
record SmpRegisterRequestPdm(
		LocalDateTime start,
		LocalDateTime end,
		@Nullable String lpn, @Nullable String parkId) {
}
