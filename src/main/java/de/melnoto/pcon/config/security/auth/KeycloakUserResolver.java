/*
 * Turns a user id that may be null, or an application User, into a KcUser.
 */
package de.melnoto.pcon.config.security.auth;

import de.melnoto.pcon.model.appmanagement.User;

import java.util.UUID;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public interface KeycloakUserResolver {

    public KcUser resolve(@Nullable UUID userId);

    public KcUser resolve(User user);

}
