/*
 * REST endpoints for the signed-in user's own profile. A read returns the KcUser passed to the
 * handler, mapped to its UI form. A write looks up the stored User by its Keycloak id, sets the
 * time zone name and publishes a UserUpdatedEvent with that user's id. The lookup, the change and
 * the event all run inside one transaction.
 */
package de.melnoto.pcon.ui.controllers.user_profile;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.events.UserUpdatedEvent;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.ui.controllers.model.UiKcUser;

import org.jspecify.annotations.NullMarked;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pcon/ui/user-profile")
@NullMarked
public class UserProfileController {
    private final SecurityService securityService;
    private final ApplicationEventPublisher applicationEventPublisher;

    UserProfileController(SecurityService securityService, ApplicationEventPublisher applicationEventPublisher) {
        this.securityService = securityService;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @GetMapping("info")
    public UiKcUser getUserProfileInfo(KcUser user) {
        return UiKcUser.of(user);
    }

    @PutMapping("properties")
    @Transactional
    public void setUserProfile(@RequestBody UiUserProfile uiProfile, KcUser kcUser) {
        final User user = securityService.getUserByKeycloakId(kcUser.id());
        user.setTimeZoneName(uiProfile.timeZone());
        // The event is published after the change, so listeners receive the id of the user whose
        // time zone has just been set.
        applicationEventPublisher.publishEvent(new UserUpdatedEvent(this, user.getId()));
    }

    /**
     * The request body has one property, for example {"timeZone": "UTC"}.
     */
    record UiUserProfile(String timeZone) { }
}
