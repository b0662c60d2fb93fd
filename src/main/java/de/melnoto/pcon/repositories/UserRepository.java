package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.appmanagement.User;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * Lookups by keycloak id load roles through the User.WithRoles entity graph.
 */
public interface UserRepository extends JpaRepository<User, Integer> {

    /**
     * Query for user by keycloak id.
     *
     * @param keycloakId user id
     * @return matching user, empty if no match found.
     */
    @EntityGraph("User.WithRoles")
    Optional<User> findByKeycloakId(UUID keycloakId);

    /**
     * Query for user by some keycloak ids.
     *
     * @param keycloakIds user ids to query
     * @return matching users, empty if no match found.
     */
    @EntityGraph("User.WithRoles")
    List<User> findByKeycloakIdIn(Collection<UUID> keycloakIds);

    /**
     * Bulk update of every user in one statement. It needs a transaction, and User instances
     * already loaded keep their old flag until refreshed.
     */
    @Modifying
    @Query("update #{#entityName} set foundInKeycloak = false")
    void resetKcFoundFlag();

}
