package de.melnoto.pcontrol.utils;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class DateTimeUtils {

	private DateTimeUtils() {
	}

	/**
	 * Converts given UTC {@link OffsetDateTime} to {@link LocalDateTime} for the given {@link ZoneId}, which will be the
	 * local representation of the time given at utcDateTime.
	 *
	 * @param utcDateTime
	 * @param zoneId
	 * @return
	 */
	public static final LocalDateTime toLocalDateTime(OffsetDateTime utcDateTime, ZoneId zoneId) {
		// Keeps the instant and changes only the wall clock. A null input gives null.
		if (utcDateTime == null) {
			return null;
		}
		return utcDateTime.atZoneSameInstant(zoneId).toLocalDateTime();
	}

	/**
	 * Converts given {@link OffsetDateTime} in UTC to {@link LocalDateTime} for the given {@link ZoneId} , which will be
	 * the local representation of the time given at utcDateTime.
	 *
	 * @param utcDateTime
	 * @param zoneName
	 * @return
	 */
	public static final LocalDateTime toLocalDateTime(OffsetDateTime utcDateTime, String zoneName) {
		if (utcDateTime == null) {
			return null;
		}
		// ZoneId.of throws DateTimeException for an unknown zone name.
		return utcDateTime.atZoneSameInstant(ZoneId.of(zoneName)).toLocalDateTime();
	}

	/**
	 * Converts given {@link LocalDateTime} to an {@link OffsetDateTime}, as if the given {@link LocalDateTime} would be
	 * in given zoneName time.
	 *
	 * @param localDateTime
	 * @param zoneName
	 * @return
	 */
	public static final OffsetDateTime toOffsetDateTime(LocalDateTime localDateTime, String zoneName) {
		// The zone name is resolved before the null check, so a bad name throws even when
		// localDateTime is null.
		return toOffsetDateTime(localDateTime, ZoneId.of(zoneName));
	}

	/**
	 * Converts given {@link LocalDateTime} to an {@link OffsetDateTime}, as if the given {@link LocalDateTime} would be
	 * in given {@link ZoneId} time. Returns <code>null</code> if localDateTime is <code>null</code>.
	 *
	 * @param localDateTime time to be converted
	 * @param zoneId        as if local time inside this zone
	 * @return <code>null</code> if localDateTime is <code>null</code>.
	 */
	public static final OffsetDateTime toOffsetDateTime(LocalDateTime localDateTime, ZoneId zoneId) {
		if (localDateTime == null) {
			return null;
		}
		// In a DST gap the time moves forward by the gap length, and in an overlap the earlier
		// offset is used.
		return ZonedDateTime.of(localDateTime, zoneId).toOffsetDateTime();
	}

	public static OffsetDateTime serverNowO() {
		// Uses the JVM default zone for the offset.
		return OffsetDateTime.now();
	}

	/**
	 * Calculate day of week from 1=SUN,2=MON,...
	 *
	 * @param dowJpa day of week from 1=SUN,2=MON,...
	 * @return
	 */
	public static DayOfWeek dowFromJapDayOrder(int dowJpa) {
		// Maps 1=Sunday to ISO numbering, for example 2→1 MONDAY and 7→6 SATURDAY. Any value
		// outside 1..7 throws DateTimeException.
		DayOfWeek week;
		switch (dowJpa) {
			case 1:
				week = DayOfWeek.SUNDAY;
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				week = DayOfWeek.of(dowJpa - 1);
				break;
			default:
				throw new DateTimeException(
						"Invalid value " + dowJpa + ". US day of week is 1=Sun,2=Mon ...7=Sat");
		}
		return week;
	}

}
