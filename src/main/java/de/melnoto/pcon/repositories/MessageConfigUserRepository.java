package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.MessageConfigUser;

import java.util.Collection;
import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * Message configuration specific to an area.
 *
 * @see de.melnoto.pcon.model.MessageConfigId
 */
public interface MessageConfigUserRepository extends CrudRepository<MessageConfigUser, Integer> {

    /**
     * Find all message configurations for the given areas.
     *
     * @param areas The to be accepted areas to return results for.
     * @return The configurations of the given areas.
     */
    List<MessageConfigUser> findByAreaIn(Collection<Area> areas);
}
