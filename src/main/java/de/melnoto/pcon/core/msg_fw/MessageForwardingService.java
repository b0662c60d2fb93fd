package de.melnoto.pcon.core.msg_fw;

import de.melnoto.pcon.core.notification.NotificationService;
import de.melnoto.pcon.model.StatusMessage;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * This bean provides functionality to forward a message according to area
 * configuration.
 *
 */
@Service
public class MessageForwardingService {
  
  private final MessageForwardingDataProviderService mfwDataService;
  private final NotificationService notificationService;

  public MessageForwardingService(MessageForwardingDataProviderService mfwDataService, NotificationService notificationService) {
    this.mfwDataService = mfwDataService;
    this.notificationService = notificationService;
  }

  /**
   * Forward a mail if there is an active forwarding rule for that particular message.
   * @param m The message to forward
   */
  public void forwardIfNeeded(StatusMessage m) {
    // Rules come from the per-area cache and are already restricted by their owner's role.
    List<MessageForwardingRuleDefinition> rules = mfwDataService.gerAreaRuleDefinitions(m.getPdm().getZone().getArea());
    var statusNr = shortToInteger(m.getMessageConfig().getNumber());

    // inactive rules are already filtered out when loading the rules
    Predicate<MessageForwardingRuleDefinition> predIsActive = (definition) -> true;

    // predicate on the PDM number
    Predicate<MessageForwardingRuleDefinition> predPdmNumber = (r) ->
        collectionFilterAllows(r.pdmNumbers(), m.getPdm().getNumber());

    // predicate on the alert type
    Predicate<MessageForwardingRuleDefinition> predAlertType = (r) ->
        collectionFilterAllows(r.alertTypes(), m.getMessageConfig().getAlertType());

    // predicate on the message number
    Predicate<MessageForwardingRuleDefinition> predMsgNumber = (r) ->
        collectionFilterAllows(r.messageNumbers(), statusNr);

    // predicate on the time filter
    Predicate<MessageForwardingRuleDefinition> predTime = (r) -> {
      // "now" is taken per rule, in that rule's own zone, so rules of one area can see different
      // days.
      ZonedDateTime now = ZonedDateTime.now(r.userTimeZone());
      DayOfWeek dayOfWeek = now.getDayOfWeek();
      return collectionFilterAllows(r.daysOfWeek(), dayOfWeek)
          // ZonedDateTime is local time in the user's time zone
          && timeInRange(r.timeBegin(), r.timeEnd(), now.toLocalTime()); 
    };
    
    // apply all of former predicates and send the matching rules
    rules.stream()
        .filter(predIsActive
            .and(predTime)
            .and(predMsgNumber)
            .and(predAlertType)
            .and(predPdmNumber))
        .forEach(r -> notificationService.sendStatusForwarding(r, m));
  }

  /**
   * Returns the boolean value if LocalTime {@code now} is in the LocalTime range.
   * param start start time in LocalTime
   * param end end time in LocalTime
   * param now current time in LocalTime
   * @return value if LocalTime {@code now} is in the LocalTime range
   */
  static boolean timeInRange(LocalTime start, LocalTime end, LocalTime now) {
    // A missing bound opens that side, so two nulls cover the whole day.
    start = Optional.ofNullable(start).orElse(LocalTime.MIN);
    end = Optional.ofNullable(end).orElse(LocalTime.MAX);
    // The end limit should be inclusive. The next block truncates the seconds and nsec from end,
    // and adds one minute as well as subtracts one ns to get the end time inclusive.
    end = end.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1).minusNanos(1);
    // When start is before end, the window lies within one day. Otherwise it spans midnight: 22:00
    // to 06:00 matches 23:00 and 05:00 but not 12:00.
    final boolean dayRule = start.isBefore(end);
    boolean result = false;
    if (dayRule) {
      result = now.isAfter(start) && now.isBefore(end);
    } else {
      result = now.isBefore(end) || now.isAfter(start);
    }
    return result;
  }

  /**
   * A null or empty filter accepts every element.
   */
  static <T> boolean collectionFilterAllows(Collection<T> collection, T element) {
    return CollectionUtils.isEmpty(collection) || collection.contains(element);
  }

  /**
   * Null is kept as null instead of being unboxed.
   */
  public static final Integer shortToInteger(Short s) {
    if (s != null) {
      return (int) s.shortValue();
    }
    return null;
  }

}
