/*
 * Builds the JSON body for Smart Parking's start-parking call from the incoming parking data and
 * the Pdm entity. Times come from the request and the zone ID from the configured zone mapping.
 * Coordinates come from the entity. The JsonProperty names give the partner's field names.
 */
package de.melnoto.pcon.features.partners.smart_parking;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.features.partners.PartnerConfigZoneId;
import de.melnoto.pcon.model.Pdm;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents SmartParking part of the request.
 */
record SmpRegisterRequestSmp(
		@JsonProperty("License") String lpn,
		@JsonProperty("ZoneId") Integer zoneId,
		@JsonProperty("ParkId") @Nullable String parkId,
		@JsonProperty("TimeStart") OffsetDateTime parkStart,
		@JsonProperty("TimeStop") OffsetDateTime parkEnd,
		@JsonProperty("Lat") @Nullable Double lat,
		@JsonProperty("Lng") @Nullable Double lon) {

	static Logger log = LoggerFactory.getLogger(SmpRegisterRequestSmp.class);

	static SmpRegisterRequestSmp fromPdmRequest(
			SmpRegisterRequestPdm req, Pdm pdm, List<PartnerConfigZoneId> zones) {

		// Request times carry no offset, so they are read in the area's time zone. For example,
		// 10:00 in a zone at +01:00 becomes 10:00+01:00. A time that falls in a DST gap is shifted
		// forward by ZonedDateTime.of.
		final ZoneId timeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
		final OffsetDateTime parkStart = ZonedDateTime.of(req.start(), timeZone).toOffsetDateTime();
		final OffsetDateTime parkEnd = ZonedDateTime.of(req.end(), timeZone).toOffsetDateTime();

		final Integer rtbZoneId = pdm.getZone().getId();
		// Finds the entry whose rtbId equals the entity's zone ID and takes its parId. The result
		// is null when no entry matches or parId is null.
		final String smpZoneId = zones.stream()
				.filter(z -> Objects.equals(z.rtbId(), rtbZoneId))
				.findAny()
				.flatMap(z -> Optional.ofNullable(z.parId()))
				.orElse(null);

		// This only logs; Integer.parseInt below then throws NumberFormatException for a null,
		// blank or non-numeric ID, so no request object is returned.
		if (StringUtils.isBlank(smpZoneId)) {
			log.warn("Partner 'zone ID' for Smart Parking is not set. Registration will fail.");
		}

		return new SmpRegisterRequestSmp(req.lpn(),
				Integer.parseInt(smpZoneId),
				req.parkId(),
				parkStart, parkEnd,
				pdm.getLatitude(), pdm.getLongitude());
	}


}
