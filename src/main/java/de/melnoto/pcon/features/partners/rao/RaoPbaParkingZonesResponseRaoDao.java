/*
 * Mirrors the parking-zones JSON as RAO sends it, with plain field names; the PDM-side record
 * converts it.
 */
package de.melnoto.pcon.features.partners.rao;

import java.util.List;

@SuppressWarnings("unused")
record RaoPbaParkingZonesResponseRaoDao(String status, List<Company> companies) {
	public record Company(String id, String name, String town, List<Zone> zones) {}
	public record Zone(String id, String name, String number) {}
}
