package de.melnoto.pcon.core.notification.sms;

import java.text.Normalizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

public class SmsUtils {

    /**
     * Only static helpers, so instances are not allowed.
     */
    private SmsUtils() {
    }

    /**
     * Canonical pattern for diacritics.
     */
    public final static Pattern DIACRITICS_AND_FRIENDS = Pattern.compile(
                "[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+");

    /**
     * These are the characters allowed to be part of an SMS as defined in the
     * GSM 03.38 7-bit GSM Alphabet.
     */
    private final static char[] GSM7_ALLOWED_CHARACTERS = {
        '@', 'Δ', ' ', '0', '¡', 'P', '¿', 'p',
        '£', '_', '!', '1', 'A', 'Q', 'a', 'q',
        '$', 'Φ', '"', '2', 'B', 'R', 'b', 'r',
        '¥', 'Γ', '#', '3', 'C', 'S', 'c', 's',
        'è', 'Λ', '¤', '4', 'D', 'T', 'd', 't',
        'é', 'Ω', '%', '5', 'E', 'U', 'e', 'u',
        'ù', 'Π', '&', '6', 'F', 'V', 'f', 'v',
        'ì', 'Ψ', '\'', '7', 'G', 'W', 'g', 'w',
        'ò', 'Σ', '(', '8', 'H', 'X', 'h', 'x',
        'Ç', 'Θ', ')', '9', 'I', 'Y', 'i', 'y',
        '\n', 'Ξ', '*', ':', 'J', 'Z', 'j', 'z',
        'Ø', '\u001b', '+', ';', 'K', 'Ä', 'k', 'ä',
        'ø', 'Æ', ',', '<', 'L', 'Ö', 'l', 'ö',
        '\r', 'æ', '-', '=', 'M', 'Ñ', 'm', 'ñ',
        'Å', 'ß', '.', '>', 'N', 'Ü', 'n', 'ü',
        'å', 'É', '/', '?', 'O', '§', 'o', 'à',
        '|', '^', '€', '{', '}', '[',
        '~', ']', '\\'
    };

    /**
     * Turns the given string into a GSM 7-bit representation.
     * 
     * @param text unicode string
     * @return GSM 7-bit string
     */
    public static final String toGsm(String text) {

        // A null text throws NullPointerException on toCharArray; an empty text yields an empty
        // result.
        StringBuilder result = new StringBuilder();

        // Works per UTF-16 char, so a character outside the Basic Multilingual Plane is handled as
        // two separate chars.
        for (char c : text.toCharArray()) {

            if (ArrayUtils.indexOf(GSM7_ALLOWED_CHARACTERS, c) != -1) {
                // allowed, add the char itself
                result.append(c);
            } else {
                // not allowed, try to replace umlauts
                String normalized = normalize("" + c);
                // NFD splits an accented char into its base letter and combining marks, and the
                // marks are stripped, so 'á' becomes 'a'. A lone modifier such as '´' is removed
                // entirely, so nothing is appended.
                for (char c1 : normalized.toCharArray()) {
                    if (ArrayUtils.indexOf(GSM7_ALLOWED_CHARACTERS, c1) != -1) {
                        result.append(c1);
                    } else {
                        // Each leftover char that is not in the table becomes one '?', so the
                        // output length can differ from the input.
                        result.append('?');
                    }
                }
            }

        }
        return result.toString();
    }

    /**
     * Normalize Umlauts etc.
     * 
     * @param text original
     * @return umlaut normalized
     */
    private static final String normalize(String text) {
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        text = DIACRITICS_AND_FRIENDS.matcher(text).replaceAll("");
        return text;
    }
}
