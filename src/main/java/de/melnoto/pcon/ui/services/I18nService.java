/*
 * Supplies texts and formatting in the current user's locale and time zone. The locale comes from
 * Spring's LocaleContextHolder, gets a country filled in when it has none, and is stored per
 * request locale in resolvedLocales. The time zone comes from the stored user record via
 * SecurityService. Status messages are built from a message number and an optional JSON reason by
 * looking up keys of the form mnr.NNNN, mnr.NNNN.templ and mnr.NNNN.RR through
 * I18nMessageSourceService. Lookups of missing keys fall back to the key or the number instead of
 * throwing.
 */
package de.melnoto.pcon.ui.services;

import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.Collator;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Service
public class I18nService {
  private static final Logger logger = LoggerFactory.getLogger(I18nService.class);

  /**
   * Countries, compared as upper-case codes, for which getPaperSize answers Letter.
   */
  private static final String[] LETTER_COUNTRIES = new String[] {"US", "CA"};

  @Autowired private SecurityService securityService;
  @Autowired private I18nMessageSourceService msgSource;
  /**
   * Maps each request locale to the locale chosen for it. A request locale that already has a
   * country maps to itself. The map is synchronized because the one shared service instance may be
   * used by several threads.
   */
  private Map<Locale, Locale> resolvedLocales;

  public I18nService() {
    this.resolvedLocales = Collections.synchronizedMap(new HashMap<Locale, Locale>());
  }

  /**
   * Sets only the message source. securityService stays null, so methods that read the user
   * record, such as userTimeZoneId, cannot run on an instance built this way.
   */
  I18nService(I18nMessageSourceService msgSource) {
    this.msgSource = msgSource;
    this.resolvedLocales = Collections.synchronizedMap(new HashMap<Locale, Locale>());
  }

  /**
   * Resolves a country-less locale to a concrete one from the JVM's available locales. For de, the
   * match de_DE wins at once because its country equals its language. For a language with no such
   * match, the first locale with that language and any country is taken, in the order
   * getAvailableLocales returns them. The result is stored in resolvedLocales, and a null result
   * leads to English with an error log.
   */
  public Locale getUserLocale() {
    Locale locale = LocaleContextHolder.getLocale();
    Locale resolvedLocale = resolvedLocales.get(locale);
    if (resolvedLocale == null) {
      if (locale.getCountry().isEmpty()) {
        // prefer the locale whose country equals its language, otherwise the first one found
        List<Locale> localeCandidates = new ArrayList<>();
        Locale[] availableLocales = Locale.getAvailableLocales();
        for (int i = 0; i < availableLocales.length; i++) {
          Locale l = availableLocales[i];
          if (l.getLanguage().equals(locale.getLanguage()) && !l.getCountry().isEmpty()) {
            // Case-insensitive because language codes are lower case and country codes upper case,
            // as in de and DE.
            if (l.getLanguage().equalsIgnoreCase(l.getCountry())) {
              resolvedLocale = l;
              // Clearing the candidates stops the first-candidate fallback below from replacing
              // this exact match.
              localeCandidates.clear();
              break;
            } else {
              localeCandidates.add(l);
            }
          }
        }
        if (!localeCandidates.isEmpty()) {
          resolvedLocale = localeCandidates.get(0);
        }
        resolvedLocales.put(locale, resolvedLocale);
      } else {
        resolvedLocale = locale;
        resolvedLocales.put(locale, resolvedLocale);
      }
    }
    // Reached when the language has no available locale with a country.
    if (resolvedLocale == null) {
      logger.error(
          "User locale '{}' was not resolved. Using '{}' instead.", locale, Locale.ENGLISH);
      resolvedLocale = Locale.ENGLISH;
    }
    return resolvedLocale;
  }

  /** @return Time zone that is set for the user accordingly. */
  public ZoneId userTimeZoneId() {
    // Reads the zone name from the stored record of the current user; a blank name, or one ZoneId
    // cannot parse, gives the server's default zone.
    User u = securityService.getUserByKeycloakId(securityService.currentUser().id());
    ZoneId result;
    if (u.getTimeZoneName() != null && !u.getTimeZoneName().isEmpty()) {
      try {
        result = ZoneId.of(u.getTimeZoneName());
      } catch (DateTimeException e) {
        result = ZoneId.systemDefault();
      }
    } else {
      result = ZoneId.systemDefault();
    }
    return result;
  }

  /**
   * Looks up the four-digit key without arguments, e.g. mnr 7 gives mnr.0007; a missing key yields
   * the number itself, here 7.
   */
  @Deprecated
  private String getStatusMessageText(int mnr, Locale locale) {
    String key = String.format("mnr.%04d", mnr);
    String displayText;
    try {
      String text = msgSource.getMessage(key, null, locale);
      displayText = String.format("%s", text);
    } catch (NoSuchMessageException e) {
      displayText = Integer.toString(mnr);
    }
    return displayText;
  }

  /**
   * Builds one message argument per reason object: an array gives one argument per element in
   * order, and a single object gives one. The arguments fill the template mnr.NNNN.templ. If that
   * lookup fails for any reason, the plain mnr.NNNN text is used without arguments, and if that
   * fails too, the bare number. Example: mnr 12 with the array [{"r":3,"a":[5]}] turns the reason
   * into the text of mnr.0012.03 with 5 as its argument, which then becomes the first argument of
   * mnr.0012.templ.
   */
  public String getStatusMessageFullText(int mnr, JsonNode extendedInfo, Locale locale) {
    if (extendedInfo == null) {
      return getStatusMessageText(mnr, locale);
    }
    List<String> statusMsgArgs = new LinkedList<>();
    if (extendedInfo.isArray()) {
      for (JsonNode arrayElementNode : extendedInfo) {
        String result = processReasonNode(mnr, arrayElementNode, locale);
        statusMsgArgs.add(result);
      }
    } else {
      String result = processReasonNode(mnr, extendedInfo, locale);
      statusMsgArgs.add(result);
    }
    Object[] textArgs = statusMsgArgs.toArray();
    // handle templates
    return this.msgSource
        .getMessageO(String.format("mnr.%04d.templ", mnr), textArgs, locale)
        // or handle fallback to mnr text
        .or(
            () ->
                this.msgSource.getMessageO(
                    String.format("mnr.%04d", mnr), ArrayUtils.EMPTY_OBJECT_ARRAY, locale))
        // fallback mnr number
        .orElseGet(() -> Integer.toString(mnr));
  }

  /**
   * Full text of a status message in the user's locale; reason is the reason as JSON text (one
   * reason object or an array of them), or null for the plain message text.
   */
  public String getStatusMessageFullText(int mnr, String reason) {
    JsonNode extendedInfo = null;
    // A blank reason, or one that is not JSON, leaves extendedInfo null, so only the plain message
    // text is returned; a parse failure is only logged at debug level.
    if (StringUtils.isNotBlank(reason)) {
      try {
        extendedInfo = JsonMapper.shared().readTree(reason);
      } catch (JacksonException e) {
        logger.debug("Reason '{}' of mnr {} is no JSON.", reason, mnr);
      }
    }
    return getStatusMessageFullText(mnr, extendedInfo, getUserLocale());
  }

  /**
   * Turns one reason object into text. The object must carry an r field, whose value is read
   * directly. Each entry of its optional a field becomes an argument: nested objects are resolved
   * recursively under the same mnr, numbers are formatted for the locale, and anything else is
   * taken as text. The key combines both numbers, e.g. mnr 12 and r 3 give mnr.0012.03, and a
   * missing key yields the reason number, here 3.
   */
  private String processReasonNode(int mnr, JsonNode node, Locale locale) {
    List<String> argList = new LinkedList<>();
    final int reason = node.get("r").asInt();
    JsonNode argNode = node.get("a");
    if (argNode != null) {
      for (JsonNode args : argNode) {
        if (args.isObject()) {
          // recursive call to support nested mnr structures
          argList.add(processReasonNode(mnr, args, locale));
        } else if (args.isNumber()) {
          // The number keeps its fractional part and is formatted in the requested locale.
          argList.add(NumberFormat.getInstance(locale).format(args.numberValue()));
        } else {
          // Strings, booleans and JSON null arrive here and are passed on in their text form.
          argList.add(args.asText());
        }
      }
    }
    String textKey = String.format("mnr.%04d.%02d", mnr, reason);
    try {
      return msgSource.getMessage(textKey, argList.toArray(), locale);
    } catch (NoSuchMessageException e) {
      return Integer.toString(reason);
    }
  }

  /**
   * Returns the key itself when no text exists for it in the given locale, so an untranslated key
   * shows up verbatim.
   */
  public String getLocalizedMessageWithLocale(String key, Locale locale, Object... args) {
    try {
      return msgSource.getMessage(key, args, locale);
    } catch (NoSuchMessageException e) {
      return key;
    }
  }

  /**
   * Same fallback to the key as getLocalizedMessageWithLocale, but in the resolved user locale.
   */
  public String getLocalizedMessage(String key, Object... args) {
    try {
      return msgSource.getMessage(key, args, getUserLocale());
    } catch (NoSuchMessageException e) {
      return key;
    }
  }

  /**
   * Formats with the real currency when the code is a known ISO 4217 code. Otherwise
   * Currency.getInstance throws, the value is formatted with the placeholder code XXX, and every
   * XXX in the result is replaced by the custom symbol, e.g. XJA becomes P. The replacement only
   * takes effect where the locale's format prints XXX for that placeholder.
   */
  private static String formatCurrency(double value, String currency, Locale locale) {
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);
    String result;
    try {
      format.setCurrency(Currency.getInstance(currency));
      result = format.format(value);
    } catch (IllegalArgumentException e) {
      format.setCurrency(Currency.getInstance("XXX"));
      result = format.format(value);
      result = result.replace("XXX", getCustomCurrencySymbol(currency));
    }
    return result;
  }

  public String formatCurrency(BigDecimal value, String currency) {
    // A null amount is formatted as zero.
    return formatCurrency(value != null ? value.doubleValue() : 0, currency, getUserLocale());
  }

  public String formatCurrency(double value, String currency) {
    return formatCurrency(value, currency, getUserLocale());
  }

  /**
   * Formats with the placeholder currency XXX and removes its code, leaving the locale's digits,
   * grouping and decimal separator.
   */
  public String formatCurrencyWithoutSymbol(double value, Locale locale) {
    String result = formatCurrency(value, "XXX", locale);
    result = result.replace("XXX", "").trim();
    return result;
  }

  public String formatCurrencyWithoutSymbol(double value) {
    return formatCurrencyWithoutSymbol(value, getUserLocale());
  }

  /**
   * Gives the locale's symbol for a known ISO code and the custom symbol for any other code.
   */
  private static String getCurrencySymbol(String currency, Locale locale) {
    try {
      Currency c = Currency.getInstance(currency);
      return c.getSymbol(locale);
    } catch (IllegalArgumentException e) {
      return getCustomCurrencySymbol(currency);
    }
  }

  public String getCurrencySymbol(String currency) {
    return getCurrencySymbol(currency, getUserLocale());
  }

  /**
   * Symbol used for codes that Currency rejects: XJA becomes P, and any other code is returned
   * trimmed.
   */
  public static String getCustomCurrencySymbol(String currency) {
    return switch (currency) {
      case "XJA" -> "P";
      default -> currency.trim();
    };
  }

  /**
   * Uses the user locale; a null value gives an empty string. FormatStyle LONG and FULL need a
   * time zone, which LocalDateTime lacks, so only SHORT and MEDIUM format without a
   * DateTimeException.
   */
  public String formatTime(FormatStyle formatStyle, LocalDateTime dateTime) {
    if (dateTime != null) {
      DateTimeFormatter localDateTimeFormatter =
          DateTimeFormatter.ofLocalizedDateTime(formatStyle).withLocale(getUserLocale());
      return dateTime.format(localDateTimeFormatter);
    }
    return "";
  }

  /**
   * Shifts the instant into the user's time zone before formatting, so the wall-clock time shown
   * is the user's.
   */
  public String formatTime(FormatStyle formatStyle, OffsetDateTime dateTime) {
    return formatTime(formatStyle, toUserLocalDateTime(dateTime));
  }

  public String formatTime(OffsetDateTime dateTime) {
    return formatTime(FormatStyle.SHORT, toUserLocalDateTime(dateTime));
  }

  /**
   * Here the caller chooses zone and locale; dateTime must not be null because it is converted
   * before any null check.
   */
  public String formatTime(
      FormatStyle formatStyle, OffsetDateTime dateTime, ZoneId timeZone, Locale locale) {
    var zdt = dateTime.atZoneSameInstant(timeZone);
    return formatTime(formatStyle, zdt.toLocalDateTime(), locale);
  }

  /**
   * Null gives an empty string; the same LONG and FULL restriction as for the user-locale variant
   * applies.
   */
  public String formatTime(FormatStyle formatStyle, LocalDateTime dateTime, Locale locale) {
    if (dateTime != null) {
      DateTimeFormatter localDateTimeFormatter =
          DateTimeFormatter.ofLocalizedDateTime(formatStyle).withLocale(locale);
      return dateTime.format(localDateTimeFormatter);
    }
    return "";
  }

  /**
   * Needs the current user, because the zone comes from userTimeZoneId.
   */
  public LocalDateTime toUserLocalDateTime(OffsetDateTime dateTime) {
    return DateTimeUtils.toLocalDateTime(dateTime, userTimeZoneId());
  }

  /**
   * Keeps the instant, moves it into the user's zone and formats it in the user locale; because
   * the value carries a zone, every FormatStyle works here.
   */
  public String formatZonedTime(ZonedDateTime zonedDateTime, FormatStyle formatStyle) {
    if (zonedDateTime != null) {
      ZonedDateTime userZonedDateTime = zonedDateTime.withZoneSameInstant(userTimeZoneId());
      DateTimeFormatter localDateTimeFormatter =
          DateTimeFormatter.ofLocalizedDateTime(formatStyle).withLocale(getUserLocale());
      return userZonedDateTime.format(localDateTimeFormatter);
    }
    return "";
  }

  /**
   * Date-only style in the user locale; null gives an empty string.
   */
  public String formatDate(FormatStyle formatStyle, LocalDate date) {
    if (date != null) {
      DateTimeFormatter localDateTimeFormatter =
          DateTimeFormatter.ofLocalizedDate(formatStyle).withLocale(getUserLocale());
      return date.format(localDateTimeFormatter);
    }
    return "";
  }

  /**
   * Uses the locale's default number format, which shows at most three fraction digits, e.g.
   * 1234.5678 becomes 1,234.568 in English.
   */
  public String formatNumber(Number number) {
    if (number != null) {
      NumberFormat formatter = NumberFormat.getInstance(getUserLocale());
      return formatter.format(number);
    }
    return "";
  }

  /**
   * Example: 1234.5 with 2, 2 and grouping on gives 1.234,50 in a German locale, and 1234,50 with
   * grouping off.
   */
  public String formatNumber(
      Number number, int minFracDigits, int maxFracDigits, boolean grouping) {
    if (number != null) {
      NumberFormat formatter = NumberFormat.getInstance(getUserLocale());
      formatter.setMinimumFractionDigits(minFracDigits);
      formatter.setMaximumFractionDigits(maxFracDigits);
      formatter.setGroupingUsed(grouping);
      return formatter.format(number);
    }
    return "";
  }

  /**
   * Returns a new Collator for the user locale on each call.
   */
  public Collator getCollator() {
    return Collator.getInstance(getUserLocale());
  }

  /**
   * Compares extracted keys with the user-locale collator, which is fetched anew for every
   * comparison. Collator casts both keys to String, so the extractor must return strings or
   * compare throws ClassCastException. The intersection cast makes the lambda Serializable.
   */
  public <T, U extends Comparable<? super U>> Comparator<T> comparingString(
      Function<? super T, ? extends U> keyExtractor) {
    return (Comparator<T> & Serializable)
        (c1, c2) ->
            getCollator()
                .compare(
                    (Object) keyExtractor.apply(c1),
                    (Object) keyExtractor.apply(c2));
  }

  /**
   * Returns the first day of the week that is normally used in the current locale. The US locale
   * uses sunday and the German locale uses monday.
   */
  public DayOfWeek firstDayOfWeek() {
    // Calendar numbers weekdays from 1 for Sunday to 7 for Saturday, and getWeekdays uses the same
    // indexes. So the first day's English name, upper-cased, matches a DayOfWeek constant, e.g. 1
    // gives Sunday and then SUNDAY. Locale.US keeps the names English whatever the user locale.
    DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
    String[] weekdays = dfs.getWeekdays();
    Calendar cal = Calendar.getInstance(getUserLocale());
    int firstDayOfWeekIndex = cal.getFirstDayOfWeek();
    String firstDayOfWeekName = weekdays[firstDayOfWeekIndex].toUpperCase(Locale.ROOT);
    DayOfWeek firstDayOfWeek;
    try {
      firstDayOfWeek = DayOfWeek.valueOf(firstDayOfWeekName);
    } catch (IllegalArgumentException e) {
      logger.warn("The first day of week cannot be resolved. Assuming monday.", e);
      firstDayOfWeek = DayOfWeek.MONDAY;
    }
    return firstDayOfWeek;
  }

  /**
   * Builds the message key from the simple enum class name and the constant. getDeclaringClass
   * gives the enum itself even for constants with bodies. Dollar signs of nested classes become
   * dots, so substringAfterLast keeps the innermost name. Example: constant WARNING of
   * a.b.Outer$AlertType gives global.enum.alertType.warning.
   */
  public String getEnumNlsKey(Enum<?> e) {
    String className = e.getDeclaringClass().getName().replace('$', '.');
    className = StringUtils.substringAfterLast(className, ".");
    className = StringUtils.uncapitalize(className);
    return "global.enum." + className + "." + e.name().toLowerCase();
  }

  /**
   * A missing text returns the key from getEnumNlsKey.
   */
  public String getEnumLocalText(Enum<?> e, Locale locale) {
    String nlsKey = getEnumNlsKey(e);
    return getLocalizedMessageWithLocale(nlsKey, locale);
  }

  public String getEnumLocalText(Enum<?> e) {
    return getEnumLocalText(e, getUserLocale());
  }

  /**
   * Auto detects the best paper size for the user locale and return it.
   *
   * @return <em>Letter</em> for users from US or CA (Canada) or <em>A4</em> for all other locals.
   */
  public String getPaperSize() {
    // A locale without a country, such as the English fallback of getUserLocale, gives an empty
    // string here and thus A4.
    String country = getUserLocale().getCountry().toUpperCase(Locale.US);
    if (ArrayUtils.contains(LETTER_COUNTRIES, country)) {
      return "Letter";
    } else {
      return "A4";
    }
  }

  /**
   * Returns a set of ids of all system supported time zones. The ids can be uses with {@link
   * ZoneId#of(String)} to create a {@link ZoneId}.
   */
  public Set<String> availableTimeZoneNames() {
    // Drops the SystemV ids and sorts the rest with the user-locale collator in a TreeSet.
    return ZoneId.getAvailableZoneIds().stream()
        .filter(z -> !z.startsWith("SystemV"))
        .collect(Collectors.toCollection(() -> new TreeSet<>(getCollator())));
  }
}
