package de.melnoto.pcon.core.msg_fw;

import de.melnoto.pcon.model.MessageConfigDefault;
import de.melnoto.pcon.repositories.MessageConfigDefaultRepository;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service class providing access to {@link MessageConfigDefault} entities.
 */
@Service
class MessageForwardingDefaultDataProviderService {

  private final MessageConfigDefaultRepository msgCfgDefaultRepo;

  public MessageForwardingDefaultDataProviderService(MessageConfigDefaultRepository msgCfgDefaultRepo) {
    this.msgCfgDefaultRepo = msgCfgDefaultRepo;
  }

  /**
   * Returns a immutable {@link Set} with all message numbers 
   * which are considered "essential".
   * 
   * @return A set with essential message numbers.
   */
  @Cacheable(cacheNames = "fwd-rules", key = "'essentialStauses'")
  @Transactional
  public Set<Integer> getEssentialMessageNumber() {
    // Narrowing to short and then widening to int yields Integer values that compare equal to
    // those from MessageForwardingService.shortToInteger. The string key cannot collide with the
    // integer area keys sharing "fwd-rules".
    return msgCfgDefaultRepo.findByEssentialTrue().stream()
        .map(m -> (int) m.getNumber().shortValue())
        .collect(Collectors.toUnmodifiableSet());
  }

}
