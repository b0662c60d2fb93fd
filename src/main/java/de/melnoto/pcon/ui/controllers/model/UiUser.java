/*
 * Builds the same read-only user view from either the signed-in KcUser or a stored User. Both
 * public constructors pass their values to one private constructor, so either source fills the
 * same five fields.
 */
package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.model.appmanagement.User;

import java.util.UUID;

/**
 * A user as other users see it, e.g. the acquirer of a message or the owner of an action.
 */
public class UiUser {

    private final UUID id;
    private final String login;
    private final String firstName;
    private final String lastName;
    private final String email;

    public UiUser(KcUser user) {
        this(user.id(), user.login(), user.firstName(), user.lastName(), user.email());
    }

    public UiUser(User user) {
        // Takes keycloakId, a UUID like KcUser.id(), rather than the numeric database id. A user
        // with no keycloakId gets a null id here.
        this(user.getKeycloakId(), user.getLogin(), user.getFirstName(), user.getLastName(), user.getEmail());
    }

    /**
     * Private, so every instance is built from one of the two sources above.
     */
    private UiUser(UUID id, String login, String firstName, String lastName, String email) {
        this.id = id;
        this.login = login;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public UUID getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}
