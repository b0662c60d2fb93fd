package de.melnoto.pcon.config.security.auth;

import de.melnoto.pcon.model.appmanagement.User;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Implementation for {@link KeycloakUserResolver} with an internal cache.
 * An instance of this class provides caching
 * functionality with pretty much the same lifecyle as the instance itself.
 *
 */
class CachedKeycloakUserResolver implements KeycloakUserResolver {

    private final SecurityService securityService;
    /**
     * Unbounded HashMap without synchronization, living as long as this instance; meant for one
     * thread and one short task.
     */
    private final Map<UUID, KcUser> cache = new HashMap<>();

    public CachedKeycloakUserResolver(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Override
    public KcUser resolve(@Nullable UUID userId) {
        if (userId == null) {
            return KcUser.NULL_USER;
        }
        // Each id reaches Keycloak at most once per resolver. Forbidden and not-found results are
        // cached too, because findOtherUser returns a placeholder for them instead of throwing.
        return cache.computeIfAbsent(userId, securityService::findOtherUser);
    }

    @Override
    public KcUser resolve(User user) {
        return resolve(user.getKeycloakId());
    }

}
