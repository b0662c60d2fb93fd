package de.melnoto.pcon.core.services.pdm_in;

import de.melnoto.pcontrol.utils.DateTimeFormats;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Helper methods for message parsing.
 * 
 */
@Service
public class MessageParserHelper {

    final static Logger logger = LoggerFactory.getLogger(MessageParserHelper.class);

    /** pattern matching only zeros */
    public static final Pattern PATTERN_ONLY_ZEROES = Pattern.compile("^0+$");

    /** ignored chars in lcn value */
    public static final Pattern IGNORED_LCN_CHARS = Pattern.compile("[\\p{Punct}\\p{Space}§]");

    /**
     * This matches digits, then one or more of '#', 'x', 'X', whitespace or '*', then digits. For
     * example, "1234 **** 5678" gives "1234" and "5678"; either group may be empty.
     */
    public static final Pattern BANK_CARD_NUMBER = Pattern.compile("(\\d*)[#xX\\s\\*]+(\\d*)");

    /**
     * This matches exactly four digits followed by twelve zeros, 16 characters in all.
     */
    public static final Pattern BANK_CARD_ARTIFICIAL_NUMBER = Pattern.compile("(\\d{4})0{12}");

    /**
     * Leading zeros fall outside the group, and only uppercase hex letters match. For example,
     * "00012AB" gives "12AB".
     */
    public static final Pattern CHIP_CARD_NUMBER = Pattern.compile("0*([\\dA-F]+)");

    /**
     * This takes lowercase hex only, exactly 14 characters.
     */
    public static final Pattern MIFARE_CARD_NUMBER = Pattern.compile("[0-9a-f]{14}");

    /**
     * Tokenizes a message text consisting of semicolon separated mnemonics.
     *
     * The message consist of several mnemonics. Each mnemonic is a three characters code followed
     * immediately by the mnemonic's URL encoded content.
     *
     * @param msg
     *            a three character mnemonic followed by some data repeated for each data value in
     *            the message
     * @return the tokenized message as map
     */
    public static Map<String, String> tokenizeMenmonics(String msg) {
        // StringUtils.split drops empty tokens, so ";;" adds nothing. A part shorter than three
        // characters makes substring throw. A repeated mnemonic keeps its last value.
        final var parts = StringUtils.split(msg, ";");
        final var result = new HashMap<String, String>(parts.length);
        for (var i = 0; i < parts.length; i++) {
            final var part = parts[i];
            final var mnemonic = part.substring(0, 3);
            var value = part.substring(3);
            // URL decoding turns '+' into a space and %XX escapes into UTF-8 characters.
            value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            result.put(mnemonic, value);
        }
        return result;
    }

    /**
     * Trims whitespace from translated string field.
     *
     * @param text
     *            the text to parse
     * @return the trimmed string
     */
    public static final String trimText(final String text) {
        if (text != null) {
            return text.trim();
        }
        return null;
    }

    /**
     * Cleans the license plate number from bad characters. The cleaned LCN contains only capital
     * letters and numbers.
     *
     * @param text
     *            the raw string to parse
     * @return the cleaned LCN
     */
    public static final String parseLcn(final String text) {
        if (text == null) {
            return null;
        }

        // The literal text "NULL" counts as no plate.
        if ("NULL".equals(text)) {
            return null;
        }

        // For example, " ab-12 3" becomes "AB123". '§' is listed because \p{Punct} covers ASCII
        // punctuation only. Locale.ROOT keeps uppercasing independent of the default locale.
        String rawLcn = IGNORED_LCN_CHARS.matcher(text).replaceAll("").toUpperCase(Locale.ROOT);
        return StringUtils.isBlank(rawLcn) ? null : rawLcn;
    }

    /**
     * Converts a scaled integer value into a Float.
     *
     * @param scaledValue
     *            the converted int representation
     * @param numberOfDecimalPlaces
     *            the decimal places to shift in scaling (e.g. 2 for cents)
     * @return the converted float representation
     */
    public static final Float parseScaledFloat(final Integer scaledValue, final int numberOfDecimalPlaces) {
        if (scaledValue != null) {
            // For example, 1250 with 2 places gives 12.5. The result has float precision only.
            return (float) (scaledValue.intValue() / Math.pow(10, numberOfDecimalPlaces));
        }
        return null;
    }

    /**
     * Converts a string to to a int value in base 16.
     *
     * @param text
     *            the hexadecimal text representation of the value
     * @return the converted integer
     */
    public static final Integer parseIntHex(final String text) {
        if (text != null) {
            // Values above 7FFFFFFF throw NumberFormatException instead of wrapping to negative.
            return Integer.parseInt(text, 16); // hex FFFF FFFF limited by integer size
        }
        return null;
    }

    /**
     * Converts the date, time and timezone information values into one DateTime value.
     *
     * @param dateTimePart
     *            high precision time of the message
     * @param datePart
     *            the date of the time in the package in most formats
     * @param timePart
     *            the time in the package in most formats
     * @param timeZone
     *            timezone id
     * @return the resulting DateTime adjusted to the correct time zone
     */
    public static final OffsetDateTime parsePdmDateTime(final String dateTimePart, final String datePart,
            final String timePart, final ZoneId timeZone) {
        // The high-precision value wins. The date and time parts are used only when it is blank or
        // cannot be parsed.
        if (StringUtils.isNotBlank(dateTimePart)) {
            try {
                var ldt = LocalDateTime.parse(dateTimePart);
                var result = DateTimeUtils.toOffsetDateTime(ldt, timeZone);
                return result;
            } catch (DateTimeParseException e) {
                if (logger.isDebugEnabled()) {
                    final var msg = "The date time '" + dateTimePart + "' cannot be parsed. Using low precision time.";
                    logger.debug(msg, e);
                }
            }
        }
        // An all-zero date means no time at all. Any other unparseable date or time throws
        // DateTimeParseException to the caller.
        if (ObjectUtils.allNotNull(datePart, timePart) && !PATTERN_ONLY_ZEROES.matcher(datePart).matches()) {
            final var localDate = LocalDate.parse(datePart, DateTimeFormats.PDM_DATE_FORMATTER);
            final var localTime = LocalTime.parse(timePart, DateTimeFormats.PDM_TIME_FORMATTER);
            return DateTimeUtils.toOffsetDateTime(LocalDateTime.of(localDate, localTime), timeZone);
        }
        return null;
    }

    /**
     * Extracts status message number from combined NMR value by removing last two digits (operation
     * code).
     *
     * @param mnrString
     *            the number to parse
     * @return the status message number parsed from the string
     */
    public Short parseStatusNumber(final Integer mnrString) {
        if (mnrString != null) {
            // For example, 12305 gives message 123 and operation code 5, which is logged and
            // dropped. A message number above 32767 wraps in the short cast.
            final int msgNr = mnrString / 100;
            final int operatorNr = mnrString % 100;
            if (operatorNr != 0) {
                logger.error("Non zero '{}' operation code from MNR '{}' is ignored.", operatorNr, mnrString);
            }
            return (short) msgNr;
        }
        return null;
    }

    /**
     * Converts scaled representation of an integer into a {@link BigDecimal} value.
     *
     * @param scaledValue
     *            the raw value to be converted to a {@link BigDecimal}
     * @param scale
     *            the decimal scale to convert the values to (number of decimal places)
     * @return the converted big decimal
     */
    public static final BigDecimal toBigDecimal(Integer scaledValue, Integer scale) {
        if (scaledValue != null) {
            if (scale == null) {
                scale = 2; // default 2 fraction digits.
            }
            // For example, 1250 with a null scale becomes 12.50.
            return BigDecimal.valueOf(scaledValue, scale);
        }
        return null;
    }

    /**
     * Converts minutes into a {@link Duration}.
     *
     * @param minutes
     *            the duration in minutes.
     * @return the converted duration
     */
    public static final Duration durationFromMinutes(Integer minutes) {
        if (minutes == null) {
            return null;
        }
        return Duration.ofMinutes(minutes);
    }

    /**
     *
     * Parses the card numbers sent by PDM.
     *
     * The resulting string is the number or HEX value of the ID without leading zeroes.
     *
     * <ul>
     * <li>If the card number is a Mifare number, then it is displayed in plain hex format.
     * <li>If the card number identifies as YY#XXXXXX, then the card is a bank card.
     * <li>If any other ID is found then the string is returned as it is read from the card.
     * </ul>
     *
     * @param zid
     *            PDM format for card number
     * @return the parsed card number as string or <code>null</code> if the string optimizes to null
     */
    public static final String parseCardNumber(String zid) {

        // The patterns are tried in order and the first match wins. A 14-character hex string with
        // digits or uppercase letters only is taken by CHIP_CARD_NUMBER, so MIFARE_CARD_NUMBER
        // only sees strings containing lowercase letters.
        if (StringUtils.isBlank(zid)) {
            return null;
        }

        zid = zid.trim();

        if (StringUtils.containsOnly(zid, "0")) {
            return null;
        }

        Matcher m = BANK_CARD_NUMBER.matcher(zid);
        if (m.matches()) {
            // For example, "1234 **** 5678" becomes "1234#5678", and "####" becomes "#".
            return m.group(1) + "#" + m.group(2);
        }

        m = BANK_CARD_ARTIFICIAL_NUMBER.matcher(zid);
        if (m.matches()) {
            String head = m.group(1);
            if (StringUtils.containsOnly(head, "0")) {
                return null;
            }
            // For example, "1234000000000000" becomes "1234#".
            return m.group(1) + "#"; // bank card artificially left aligned
        }

        m = CHIP_CARD_NUMBER.matcher(zid);
        if (m.matches()) {
            String number = m.group(1); // hex number but PDM could send other things
            if (number.equals("0")) {
                return null;
            }
            return number;
        }

        m = MIFARE_CARD_NUMBER.matcher(zid);
        if (m.matches()) {
            return zid.toLowerCase();
        }

        logger.warn("The card number type for '{}' was not detected.", zid);
        // The trimmed input is returned unchanged.
        return zid; // unknown number, return as it is.
    }

    /**
     * Prevents that missing or zero PS numbers will reach other services.
     * 
     * @param psn parking space number reported by PDM
     * @return originally given parking space number or ''null''
     */
    public Integer unifyParkingSpaceNumber(final Integer psn) {
        // Zero is treated the same as a missing number.
        if (psn == null || psn == 0) {
            return null;
        }
        return psn;
    }

    /**
     * Parses FW version parts from the given string
     * 
     * @param ver fw version string
     * @return fw version
     */
    public static final int[] parseFwVersion(String ver) {
        // -1 marks a part that is missing or unparseable.
        int[] intVer = { -1, -1, -1, -1 };

        if (ver == null) {
            return intVer;
        }

        ver = ver.trim();
        // Everything from the first space onward is dropped. For example, "1.2.3 beta" keeps
        // "1.2.3".
        int posLastSpace = ver.indexOf(' ');
        if (posLastSpace > -1) {
            ver = ver.substring(0, posLastSpace);
        }

        final String[] strVer = ver.split("\\.");

        int i = 0;
        for (final String s : strVer) {
            if (i >= intVer.length) {
                break;
            }
            try {
                // The index advances before parsing, so an unparseable part still takes its slot.
                // For example, "1.x.3" gives [1, -1, 3, -1]. Parts after the fourth are
                // ignored.
                intVer[i++] = Integer.parseInt(s.trim());
            } catch (final NumberFormatException e) {
                // when string can't be parsed
                continue;
            }
        }

        return intVer;
    }

    /**
     * Extracts application version from message
     * 
     * @param appVersionText application version text from message
     * @return application version
     */
    public static final String parseAppVersion(String appVersionText) {
        // Only text after the last hyphen is cut. For example, "2.4.1-beta" gives "2.4.1" and
        // "1-2-rc" gives "1-2". Null input throws NullPointerException.
        var versionSuffixIndex = appVersionText.lastIndexOf('-');
        if (versionSuffixIndex > -1) {
            appVersionText = appVersionText.substring(0, versionSuffixIndex);
        }
        return appVersionText;
    }

}
