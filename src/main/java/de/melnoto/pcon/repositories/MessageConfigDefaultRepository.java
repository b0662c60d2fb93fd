package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.MessageConfigDefault;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * Default message configuration for all PDMs, globally.
 *
 * @see de.melnoto.pcon.model.MessageConfigId
 */
public interface MessageConfigDefaultRepository extends CrudRepository<MessageConfigDefault, Short> {

    /**
     * Find default message configurations that are marked as essential.
     * @return Essential message configurations.
     */
	List<MessageConfigDefault> findByEssentialTrue();
}
