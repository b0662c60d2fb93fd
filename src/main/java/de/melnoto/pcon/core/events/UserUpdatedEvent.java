package de.melnoto.pcon.core.events;

import org.springframework.context.ApplicationEvent;

/**
 * Fired when a user's own settings are changed
 */
public class UserUpdatedEvent extends ApplicationEvent {

    private final Integer userId;

    /**
     * userId is the changed user's database id; source is the publishing object.
     */
    public UserUpdatedEvent(Object source, Integer userId) {
        super(source);
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }
}
