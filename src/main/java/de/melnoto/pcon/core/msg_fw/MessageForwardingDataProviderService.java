package de.melnoto.pcon.core.msg_fw;

import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.events.UserUpdatedEvent;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;
import de.melnoto.pcon.repositories.MessageForwardingRuleRepository;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service class providing access to {@link MessageForwardingRule} entities.
 */
@Service
class MessageForwardingDataProviderService {

  private static final Logger log =
      LoggerFactory.getLogger(MessageForwardingDataProviderService.class);

  private final MessageForwardingRuleRepository msgFwRepo;
  private final MessageForwardingDefaultDataProviderService msgCfgDefaultService;
  private final SecurityService securityService;

  public MessageForwardingDataProviderService(MessageForwardingRuleRepository msgFwRepo,
      MessageForwardingDefaultDataProviderService msgCfgDefaultService, SecurityService securityService) {
    this.msgFwRepo = msgFwRepo;
    this.msgCfgDefaultService = msgCfgDefaultService;
    this.securityService = securityService;
  }

  /**
   * Retrieves a rule by its ID.
   *
   * @param ruleId The rule's ID
   * @return The rule matching with this ID.
   */
  @Transactional
  public Optional<MessageForwardingRule> findById(int ruleId) {
    return msgFwRepo.findById(ruleId);
  }

  /**
   * Retrieves the active message forwarding rules of an area.
   *
   * @param area The area for which to load the rules.
   * @return A list of rules.
   */
  @Cacheable(cacheNames = "fwd-rules", key = "#area.getId()")
  @Transactional(readOnly = true)
  public List<MessageForwardingRuleDefinition> gerAreaRuleDefinitions(Area area) {
    // The cached list is keyed by area id and already has the owner's role restrictions applied,
    // so any change to a rule's owner must evict it (see handleUserUpdated).
    if (log.isTraceEnabled()) {
      log.trace("Loading message forwarding rules for {}.", LoggerUtils.log(area));
    }
    // fetched once for all rules of the area
    var essentialStatuses = msgCfgDefaultService.getEssentialMessageNumber();
    var userResolver = securityService.createUserResolver();
    // Filtering must come after mapping, because fromEntity can disable a rule whose message
    // numbers are all non-essential for its owner.
    return msgFwRepo.findByArea(area)
        .stream()
        .map(r -> MessageForwardingRuleDefinition.fromEntity(r, essentialStatuses, userResolver))
        .filter(MessageForwardingRuleDefinition::active)
        .toList();
  }

  /**
   * Saves the given rule.
   *
   * @param rule The rule to save.
   * @return The saved rule
   */
  @CacheEvict(
      cacheNames = "fwd-rules",
      key = "#rule.getArea().getId()"
  )
  @Transactional
  public MessageForwardingRule saveRule(MessageForwardingRule rule) {
    if (log.isTraceEnabled()) {
      log.trace("Evicted cache for message forwarding rules of {}.", LoggerUtils.log(rule.getArea()));
    }
    // The area's cached entry is dropped after the save returns. The evict key must match the area
    // id key of gerAreaRuleDefinitions, so the rule's area must not be null.
    return msgFwRepo.save(rule);
  }

  /**
   * Deletes the given rule
   */
  @CacheEvict(
      cacheNames = "fwd-rules",
      key = "#rule.getArea().getId()"
  )
  @Transactional
  public void deleteRule(MessageForwardingRule rule) {
    if (log.isTraceEnabled()) {
      log.trace("Evicted cache for message forwarding rules of {}.", LoggerUtils.log(rule.getArea()));
    }
    msgFwRepo.delete(rule);
  }

  /**
   * A user's role decides which message numbers their rules forward, so every area's cached list
   * is dropped. Because all entries go, this also clears the essential numbers cached under the
   * same cache name.
   */
  @EventListener
  @CacheEvict(cacheNames = "fwd-rules", allEntries = true)
  void handleUserUpdated (UserUpdatedEvent event) {
    log.trace("User {} was updated. Evicting message forwarding caches.", event.getUserId());
  }

}
