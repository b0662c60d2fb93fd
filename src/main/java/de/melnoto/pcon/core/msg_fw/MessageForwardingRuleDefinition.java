/*
 * Converts a stored forwarding rule into the record used when incoming status messages are
 * matched. fromEntity resolves the rule's owner to decide whether the message numbers must be
 * narrowed to the essential numbers. It also copies the other collection fields into unmodifiable
 * sets, turning null into empty. An empty filter set means "no restriction" during matching.
 */
package de.melnoto.pcon.core.msg_fw;

import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * DTO representing the server-side use of a {@link MessageForwardingRule}.
 */
public record MessageForwardingRuleDefinition(
    int id,
    String name,
    String receivers,
    String languageTag,
    boolean active,
    @NonNull Set<Integer> pdmNumbers,
    @NonNull Set<Integer> messageNumbers,
    @NonNull Set<AlertType> alertTypes,
    @NonNull Set<DayOfWeek> daysOfWeek,
    LocalTime timeBegin,
    LocalTime timeEnd,
    ZoneId userTimeZone
) {


  /**
   * Support-role owners keep their selection unchanged. For any other owner, an empty selection
   * becomes the essential set and a non-empty one is intersected with it. Example: selection {3,7}
   * with essential {7,9} gives {7}, while selection {3} gives {} and the rule is disabled.
   */
  public static MessageForwardingRuleDefinition fromEntity(MessageForwardingRule ent,  
      Set<Integer> essentialStatusNumbers, KeycloakUserResolver userResolver) {
    var ruleOwner = userResolver.resolve(ent.getUser().getKeycloakId());
    var canViewAllStatusMessages = ruleOwner.hasRole(UserRole.ROLE_PCON_SUPPORT);
    var enabled = ent.isActive();
    // default to the empty set, allow all messages
    var selectedMessageNumbers = Optional.ofNullable(ent.getMessageNumbers())
        .map(Set::copyOf)
        .orElse(Set.of());
    // restrict if needed
    if(!canViewAllStatusMessages) {
      if(selectedMessageNumbers.isEmpty()) {
        // no selection = all, so use only essential messages
        selectedMessageNumbers = essentialStatusNumbers;
        // an empty set would match every message number, so disable instead
        if(selectedMessageNumbers.isEmpty()) {
          enabled = false;
        }
      } else {
        // filter out not-essential message numbers
        selectedMessageNumbers = selectedMessageNumbers.stream()
            .filter(essentialStatusNumbers::contains)
            .collect(Collectors.toSet());
        // deactivate if there are no remaining numbers 
        if(selectedMessageNumbers.isEmpty()) {
          enabled = false;
        }
      }
    }
    
    // The time zone comes from the area's zone name, not the owner's; ZoneId.of throws on an
    // unknown name.
    return new MessageForwardingRuleDefinition(ent.getId(), 
        ent.getName(), 
        ent.getReceivers(), 
        ent.getLanguageTag(), 
        enabled, 
        makeImmutableSet(ent.getPdmNumbers()), 
        selectedMessageNumbers,
        makeImmutableSet(ent.getAlertTypes()), 
        makeImmutableSet(ent.getDaysOfWeek()),
        ent.getTimeBegin(), 
        ent.getTimeEnd(), 
        ZoneId.of(ent.getArea().getTimeZoneName()));
  }
  
  /**
   * A null source gives an empty set, which matching treats as "allow all"; Set.copyOf rejects
   * null elements.
   */
  private static <T> Set<T> makeImmutableSet(Collection<T> src) {
    return src == null ? Set.of() : Set.copyOf(src);
  }
  
}
