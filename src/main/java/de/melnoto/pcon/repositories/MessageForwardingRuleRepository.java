package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * Message forwarding configurations for sending summary messages to end users.
 *
 * @see de.melnoto.pcon.model.msgfw.MessageForwardingRule
 */
public interface MessageForwardingRuleRepository extends CrudRepository<MessageForwardingRule, Integer> {

	/**
	 * Fetch all {@link MessageForwardingRule}s in {@link Area}.
	 *
	 * @param area The area to look for message forwarding rules.
	 * @return A list of message forwarding rules associated to the given area.
	 */
	List<MessageForwardingRule> findByArea(Area area);
}
