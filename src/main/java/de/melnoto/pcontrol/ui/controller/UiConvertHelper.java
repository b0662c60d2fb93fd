/*
 * Converts UI input into model values: local date-times become offset date-times in the user's
 * zone, and collections of integer codes or constant names become PaymentType, PaymentReason or
 * AlertType values. For the three collection converters, a null or empty input means all enum
 * values, and entries that cannot be converted are logged and skipped. The from and to methods
 * first pass their argument through truncateFrom or truncateTo, which both return it as is.
 */
package de.melnoto.pcontrol.ui.controller;

import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.EnumIndexOutOfBoundsException;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiConvertHelper {

	private static final Logger logger = LoggerFactory.getLogger(UiConvertHelper.class);

	private UiConvertHelper() {
	}

	public static OffsetDateTime from(LocalDateTime from, ZoneId userTimeZone) {
		// ZonedDateTime.of resolves the local time in the zone, so a time in a daylight-saving gap
		// is moved forward and an ambiguous time takes the earlier offset.
		return ZonedDateTime.of(truncateFrom(from), userTimeZone).toOffsetDateTime();
	}

	public static LocalDateTime truncateFrom(LocalDateTime uiFrom) {
		return uiFrom;
	}

	public static LocalDateTime truncateTo(LocalDateTime uiTo) {
		return uiTo;
	}

	public static OffsetDateTime to(LocalDateTime to, ZoneId userTimeZone) {
		return ZonedDateTime.of(truncateTo(to), userTimeZone).toOffsetDateTime();
	}

	public static List<PaymentType> convertPaymentTypes(Collection<Integer> paymentTypeIntegers) {
		List<PaymentType> result = new ArrayList<PaymentType>();
		if (paymentTypeIntegers == null || paymentTypeIntegers.isEmpty()) {
			// Arrays.asList returns a fixed-size list, so callers cannot add to the result in this
			// branch, unlike the ArrayList built below.
			result = Arrays.asList(PaymentType.values());
		} else {
			for (Iterator<Integer> iterator = paymentTypeIntegers.iterator(); iterator.hasNext();) {
				Integer intValue = iterator.next();
				try {
					// Input order and duplicates are kept: for two inputs where only the first is
					// a known code, the result has one element and one warning is logged.
					result.add(PaymentType.fromValue(intValue));
				} catch (EnumIndexOutOfBoundsException e) {
					logger.warn("Cannot convert value '{}' to PaymentType. Value ignored.", intValue);
				}
			}
		}
		return result;
	}

	public static List<PaymentReason> convertPaymentReasons(Collection<Integer> paymentReasonIntegers) {
		List<PaymentReason> result = new ArrayList<PaymentReason>();
		if (paymentReasonIntegers == null || paymentReasonIntegers.isEmpty()) {
			// Same all-values default as for payment types, and likewise a fixed-size list.
			result = Arrays.asList(PaymentReason.values());
		} else {
			for (Iterator<Integer> iterator = paymentReasonIntegers.iterator(); iterator.hasNext();) {
				Integer intValue = iterator.next();
				try {
					result.add(PaymentReason.fromValue(intValue));
				} catch (EnumIndexOutOfBoundsException e) {
					logger.warn("Cannot convert value '{}' to PaymentReason. Value ignored.", intValue);
				}
			}
		}
		return result;
	}

	public static Collection<AlertType> convertAlertTypesNames(Collection<String> alertTypeNames) {
		Collection<AlertType> result;
		if (alertTypeNames == null || alertTypeNames.isEmpty()) {
			// No names given selects every alert type.
			result = Arrays.asList(AlertType.values());
		} else {
			// A HashSet drops repeated names and does not keep input order, unlike the two payment
			// converters. Enum.valueOf needs the exact constant name; a null element raises
			// NullPointerException, which the catch below does not handle.
			result = new HashSet<AlertType>();
			for (Iterator<String> iterator = alertTypeNames.iterator(); iterator.hasNext();) {
				String valueName = iterator.next();
				try {
					result.add(AlertType.valueOf(valueName));
				} catch (IllegalArgumentException e) {
					logger.warn("Cannot convert value '{}' to AlertType. Value ignored.", valueName);
				}
			}
		}
		return result;
	}

}
