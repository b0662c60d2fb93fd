/*
 * A Spring Security user that also carries Keycloak profile data: first and last name, email, time
 * zone and a collection of area ids. All of it is set once in the constructor and read through
 * getters.
 */
package de.melnoto.pcon.config.security.basic_auth;

import java.io.Serial;
import java.time.ZoneId;
import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class KeycloakUserDetails extends User {

    @Serial
    private static final long serialVersionUID = 2285886876579438003L;

    private final String firstName;

    private final String lastName;

    private final ZoneId timeZone;

    private final Collection<Integer> areaIds;

    private final String email;

    /**
     * Package-private, so instances are built within this package, as KeycloakUserDetailsService
     * does from token claims; the password may be null.
     */
    KeycloakUserDetails(String username,
                        @Nullable String password,
                        Collection<? extends GrantedAuthority> authorities,
                        String firstName,
                        String lastName,
                        String email,
                        ZoneId timeZone,
                        Collection<Integer> areaIds) {
        super(username, password, authorities);
        this.timeZone = timeZone;
        this.areaIds = areaIds;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public ZoneId getTimeZone() {
        return timeZone;
    }

    public Collection<Integer> getAreaIds() {
        return areaIds;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Delegates to User, which compares by username only, so two instances with the same username
     * are equal even when their profile fields differ; hashCode is kept consistent with this.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
