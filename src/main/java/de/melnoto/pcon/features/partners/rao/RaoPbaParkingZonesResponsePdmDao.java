/*
 * Outgoing shape of the parking-zones response. fromRao copies the RAO-side record tree company by
 * company and zone by zone, and Jackson renames the id and name fields to cId, cName, zId and
 * zName.
 */
package de.melnoto.pcon.features.partners.rao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

record RaoPbaParkingZonesResponsePdmDao(String status, List<Company> companies) {

	public static RaoPbaParkingZonesResponsePdmDao fromRao(RaoPbaParkingZonesResponseRaoDao rao) {
		// Requires a non-null companies list; the status is copied as is and each company is
		// converted through Company.fromRao.
		return new RaoPbaParkingZonesResponsePdmDao(rao.status(), rao.companies().stream().map(Company::fromRao).toList());
	}

	public record Company(
			@JsonProperty("cId") String id,
			@JsonProperty("cName") String name,
			String town,
			List<Zone> zones
	) {
		public static Company fromRao(RaoPbaParkingZonesResponseRaoDao.Company c) {
			// Requires a non-null zones list, and each zone is mapped field for field.
			return new Company(c.id(), c.name(), c.town(), c.zones().stream().map(Zone::fromRao).toList());
		}
	}

	public record Zone(
			@JsonProperty("zId") String id,
			@JsonProperty("zName") String name,
			String number
	) {
		public static Zone fromRao(RaoPbaParkingZonesResponseRaoDao.Zone rao) {
			return new Zone(rao.id(), rao.name(), rao.number());
		}
	}
}
