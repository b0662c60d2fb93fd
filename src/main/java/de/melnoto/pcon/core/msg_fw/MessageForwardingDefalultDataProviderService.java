/*
 * Supplies the set of message numbers flagged essential in the default message configuration,
 * reading them through the repository inside a transaction. The result is cached in "fwd-rules"
 * under one fixed key, so later calls return the cached set without querying again.
 */
package de.melnoto.pcon.core.msg_fw;

import de.melnoto.pcon.repositories.MessageConfigDefaultRepository;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class MessageForwardingDefalultDataProviderService {
    private final MessageConfigDefaultRepository msgCfgDefaultRepo;

    public MessageForwardingDefalultDataProviderService(MessageConfigDefaultRepository msgCfgDefaultRepo) {
        this.msgCfgDefaultRepo = msgCfgDefaultRepo;
    }

    @Cacheable(cacheNames = "fwd-rules", key = "'essentialStauses'")
    @Transactional
    public Set<Integer> getEssentialMessageNumber() {
        // Each number is taken as its short value widened to int, and the unmodifiable set keeps
        // one entry per distinct number.
        return msgCfgDefaultRepo.findByEssentialTrue().stream()
                .map(m -> (int) m.getNumber().shortValue())
                .collect(Collectors.toUnmodifiableSet());
    }
}
