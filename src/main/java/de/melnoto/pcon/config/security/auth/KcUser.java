/*
 * Holds a user from the identity provider as an immutable record whose equals and hashCode use
 * only the id, so two records with the same id but different names, authorities or areas compare
 * equal. NULL_USER is what the resolver returns for a null id, and unresolved(uuid) keeps a given
 * id. Both placeholders are disabled and have no authorities or area ids, so hasRole and
 * hasAuthotiry return false for them.
 */
package de.melnoto.pcon.config.security.auth;

import de.melnoto.pcon.model.UserRole;

import java.time.ZoneId;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.NullMarked;
import org.springframework.security.core.GrantedAuthority;

@NullMarked
public record KcUser(
        UUID id,
        String login,
        String firstName,
        String lastName,
        String email,
        Collection<GrantedAuthority> authorities,
        ZoneId timeZone,
        Collection<Integer> areaIds,
        boolean enabled) {

    /**
     * Used by unresolved() and as the stored zone of new database users; NULL_USER has its own
     * zone.
     */
    public static final ZoneId DEFAULT_TIME_ZONE = ZoneId.of("Europe/Berlin");

    public static final KcUser NULL_USER = new KcUser(
            new UUID(0, 0),
            "",
            "N/A",
            "N/A",
            "N/A",
            List.of(),
            ZoneId.of("Atlantic/Bermuda"),
            List.of(),
            false);

    public static KcUser unresolved(UUID uuid) {
        return new KcUser(uuid, "", "N/A", "N/A", "N/A", List.of(), DEFAULT_TIME_ZONE, List.of(), false);
    }

    public boolean hasRole(UserRole role) {
        GrantedAuthority authority = role.toGrantedAuthority();
        return authorities().stream().anyMatch(a -> a.equals(authority));
    }

    public boolean hasAuthotiry(GrantedAuthority authority) {
        return authorities().stream().anyMatch(a -> a.equals(authority));
    }

    /**
     * Only the id is hashed, which matches equals and keeps HashMap and HashSet lookups
     * consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        KcUser other = (KcUser) obj;
        return Objects.equals(id, other.id);
    }

}
