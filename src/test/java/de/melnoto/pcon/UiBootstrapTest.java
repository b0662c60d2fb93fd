/*
 * Checks server pages, the SPA shell redirect, the anonymous bootstrap endpoints and the user's
 * own profile. The nested test configuration registers a listener that collects every
 * UserUpdatedEvent published in the test context. The time-zone test reads that list after its PUT
 * to see that an event was announced.
 */
package de.melnoto.pcon;

import static org.assertj.core.api.Assertions.assertThat;

import de.melnoto.pcon.core.events.UserUpdatedEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.event.EventListener;

/**
 * Server views and app shells, the SPA bootstrap and the own profile.
 */
class UiBootstrapTest extends AppTestBase {

    @TestConfiguration
    static class UserEvents {
        /**
         * The list is never cleared, so it holds every UserUpdatedEvent published since the
         * context started.
         */
        final List<UserUpdatedEvent> received = new CopyOnWriteArrayList<>();

        @EventListener
        void on(UserUpdatedEvent e) {
            received.add(e);
        }
    }

    @Autowired
    UserEvents userEvents;

    @Test
    void serverViewsAndAppShells() throws Exception {
        assertThat(get("/login", null).body()).contains("<html");
        assertThat(get("/about.html", null).statusCode()).isEqualTo(200);
        // The welcome page needs a token: 401 without one, 200 with viewer's.
        assertThat(get("/welcome.html", null).statusCode()).isEqualTo(401);
        assertThat(get("/welcome.html", token("viewer")).statusCode()).isEqualTo(200);
        var shell = get("/control/", null);
        assertThat(shell.statusCode()).isEqualTo(302);
        // Only the end of Location is checked, so an absolute or a relative redirect to
        // /control/en both pass.
        assertThat(shell.headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith("/control/en"));
        assertThat(get("/control/en/", null).body()).contains("<title>control</title>");
    }

    @Test
    void spaBootstrap() throws Exception {
        // These two endpoints answer without a token, giving the realm and client names and the
        // version.
        assertThat(get("/api/pcon/ui/system/auth", null).body()).contains("\"realm\":\"pcon\"", "\"client\":\"pcon-ui\"");
        assertThat(get("/api/pcon/ui/system/version", null).body()).contains("\"version\"");
        assertThat(get("/api/pcon/ui/system/user", token("viewer")).body())
                .contains("\"login\":\"viewer\"", "\"email\":\"viewer@example.test\"");
    }

    @Test
    void ownTimeZoneIsStoredAndAnnounced() throws Exception {
        String tok = token("noemail");
        assertThat(putJson("/api/pcon/ui/user-profile/properties", "{\"timeZone\":\"America/New_York\"}", tok)
                .statusCode()).isEqualTo(200);
        // A fresh token is fetched for the read, while the earlier one is kept for both writes.
        assertThat(get("/api/pcon/ui/user-profile/info", token("noemail")).body())
                .contains("\"timeZone\":\"America/New_York\"");
        assertThat(userEvents.received).isNotEmpty();
        // Sets the zone to Europe/Berlin afterwards. Its response is not checked.
        putJson("/api/pcon/ui/user-profile/properties", "{\"timeZone\":\"Europe/Berlin\"}", tok);
    }
}
