package de.melnoto.pcon.model;

import java.io.Serializable;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Enumeration of user roles.
 * <p>
 * Each enum value has a corresponding authority of same name, representing the associated role of a user.
 */
public enum UserRole {

    // PCON roles:
    ROLE_PCON_VIEW,
    ROLE_ADMIN_USERS,
    ROLE_ADMIN_SOFTWARE,
    ROLE_PCON_SERVICE,
    ROLE_PCON_ECONOMIST,
    ROLE_PCON_SOFTWARE_MANAGE,
    ROLE_PCON_SUPPORT,
    ROLE_PCON_MSG_FORWARD_ADMIN,
    ROLE_PCON_PDM_DELETE,
    ROLE_PCON_CONFIRM_STATUS,
    ROLE_PCON_BONUS_MANAGE,
    ROLE_PCON_VIEW_LPN,

    // enforcement roles:
    ROLE_ENFORCEMENT_VIEW,
    ROLE_ENFORCEMENT_PATROL,
    ROLE_ENFORCEMENT_OFFICE,

    // further roles:
    ROLE_GENERAL_SERVER_MONITOR,
    ROLE_GENERAL_VIEW_API_DOC;

    /**
     * Convert this user role to an authority of {@code GrantedAuthority.class}.
     *
     * @return  <code>GrantedAuthority</code> with equal name attribute
     */
    public GrantedAuthority toGrantedAuthority() {
        // The authority string is the full constant name including its ROLE_ prefix. Renaming a
        // constant changes which authority it grants.
        return new SimpleGrantedAuthority(this.name());
    }

    /**
     * Convert a user role of {@code UserRole.class} to a serializable authority of {@code GrantedAuthority.class}.
     *
     * @param userRole  to be converted role
     * @return          <code>GrantedAuthority</code> with equal name attribute
     */
    public static GrantedAuthority toGrantedAuthority(UserRole userRole) {
        // The intersection cast makes the lambda serializable, so it can be kept in serialized
        // sessions. It inherits Object.equals, so it never equals a SimpleGrantedAuthority of the
        // same name.
        return (GrantedAuthority & Serializable) userRole::name;
    }
}
