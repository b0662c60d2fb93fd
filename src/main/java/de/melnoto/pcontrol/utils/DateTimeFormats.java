/*
 * Holds shared java.time formatters for compact timestamps and for short date, time and
 * card-expiry fields.
 */
package de.melnoto.pcontrol.utils;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

public class DateTimeFormats {

	/**
	 * Minutes and seconds are optional when parsing, and seconds can only follow minutes. These
	 * three fields are not final, so any code can replace them.
	 */
	public static DateTimeFormatter COMPACT_SECONDS = DateTimeFormatter.ofPattern("yyMMdd'T'HH[mm[ss]]");
	public static DateTimeFormatter COMPACT_MINUTES = DateTimeFormatter.ofPattern("yyMMdd'T'HH[mm]");
	public static DateTimeFormatter COMPACT_HOURS = DateTimeFormatter.ofPattern("yyMMdd'T'HH");

	/**
	 * A two-digit yy year resolves into the range 2000 to 2099.
	 */
	public static final DateTimeFormatter PDM_DATE_FORMATTER = new DateTimeFormatterBuilder().appendPattern("ddMMyy")
			.toFormatter();
	public static final DateTimeFormatter PDM_TIME_FORMATTER = new DateTimeFormatterBuilder().appendPattern("HHmm")
			.toFormatter();
	public static final DateTimeFormatter PDM_CARD_EXPIRATION_TIME_FORMATTER = new DateTimeFormatterBuilder()
			.appendPattern("yyMM").toFormatter();
}
