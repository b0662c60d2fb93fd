/*
 * Builds KcUser values from admin JSON, token claims, admin-client user representations and the
 * current security context. The three public builders take identity fields from the provider and
 * authorities, area ids and time zone from the local database user. Each of these builders first
 * calls getOrCreateKeycloakUserById, so a lookup also inserts a default database row for an
 * unknown id. Authorities come only from database roles through mergeRoles, so realm roles read
 * from the provider have no effect. The static helpers turn prefixed provider role names into
 * ROLE_ authority strings.
 */
package de.melnoto.pcon.config.security.auth;

import de.melnoto.pcon.config.security.basic_auth.KeycloakUserDetails;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.repositories.UserRepository;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Strings;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.keycloak.representations.idm.UserRepresentation;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Service for searching users in keycloak.
 */
@NullMarked
@Service
public class KeycloakUserService {

    /**
     * Only role names starting with this exact-case prefix pass the filter in
     * convertKeyCloakRolesToGrantedaAuthority; convertKeyCloakRoleName removes it ignoring case.
     */
    public static final String KC_ROLE_PREFIX = "pdm-";

    private final UserRepository userRepo;

    KeycloakUserService(UserRepository userRepo) {
        this.userRepo = userRepo;
    }

    /**
     * Missing text fields become empty strings and a missing enabled flag becomes false; a missing
     * id field makes Objects.requireNonNull throw NullPointerException, and a malformed one makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public KcUser createFromKeycloakJson(ObjectNode user, @Nullable ObjectNode roles) {
        UUID id = UUID.fromString(Objects.requireNonNull(user.get("id"), "User id is required.").asString());

        String login = user.path("username").asString("");
        String firstName = user.path("firstName").asString("");
        String lastName = user.path("lastName").asString("");
        String eMail = user.path("email").asString("");
        boolean enabled = user.path("enabled").asBoolean(false);

        User dbUser = getOrCreateKeycloakUserById(id);

        // Realm role names are collected only when roles is given and holds a realmMappings array;
        // mergeRoles then ignores them.
        List<String> kcRelmRoleNames = List.of();
        if (roles != null) {
            JsonNode realmRolesNode = roles.path("realmMappings");
            if (!realmRolesNode.isMissingNode() && realmRolesNode.isArray()) {
                kcRelmRoleNames = realmRolesNode.valueStream().map(n -> n.path("name").asString()).toList();
            }
        }

        Collection<GrantedAuthority> authorities = mergeRoles(dbUser.getRoles(), kcRelmRoleNames, List.of());

        // ZoneId.of throws for an unknown zone name; rows created here store DEFAULT_TIME_ZONE's
        // id.
        ZoneId timeZone = ZoneId.of(dbUser.getTimeZoneName());

        List<Integer> areaIds = dbUser.getAreas().stream().map(Area::getId).toList();

        return new KcUser(
                id,
                login,
                firstName,
                lastName,
                eMail,
                authorities,
                timeZone,
                areaIds,
                enabled);
    }

    /**
     * The sub claim must be a UUID string; missing name, username and email claims become empty
     * strings, and enabled is set to true without reading any claim.
     */
    public KcUser createUserFromClaims(Map<String, Object> attr) {
        UUID kcId = UUID.fromString((String) attr.get("sub"));
        String firstName = (String) attr.get("given_name");
        String lastName = (String) attr.get("family_name");
        String eMail = (String) attr.get("email");
        String login = (String) attr.get("preferred_username");
        boolean enabled = true;

        List<String> realmRoles = List.of();
        Object realmAccess = attr.get("realm_access");
        // realm_access.roles is read only when realm_access is a map; a missing roles entry gives
        // an empty list.
        if (realmAccess instanceof Map<?, ?> ra) {
            List<String> realmRolesList = (List) ra.get("roles");
            realmRoles = realmRolesList != null ? realmRolesList : List.of();
        }

        User dbUser = getOrCreateKeycloakUserById(kcId);
        Collection<GrantedAuthority> authorities = mergeRoles(dbUser.getRoles(), realmRoles, List.of());

        // Area ids are collected into a Set here, while createFromKeycloakJson keeps a List in
        // database order.
        Set<Integer> areasIds = dbUser.getAreas().stream().map(Area::getId).collect(Collectors.toSet());

        ZoneId timeZone = ZoneId.of(dbUser.getTimeZoneName());

        return new KcUser(
                kcId,
                Objects.requireNonNullElse(login, ""),
                Objects.requireNonNullElse(firstName, ""),
                Objects.requireNonNullElse(lastName, ""),
                Objects.requireNonNullElse(eMail, ""),
                authorities,
                timeZone,
                areasIds,
                enabled);
    }

    /**
     * Identity fields and the enabled flag come straight from the representation, with no
     * empty-string defaults.
     */
    public KcUser createFromKeycloakRepresentation(UserRepresentation u) {
        UUID kcId = UUID.fromString(u.getId());
        User dbUser = getOrCreateKeycloakUserById(kcId);

        Collection<GrantedAuthority> authorities = mergeRoles(dbUser.getRoles(), u.getRealmRoles(), List.of());
        Set<Integer> areaIds = dbUser.getAreas().stream().map(Area::getId).collect(Collectors.toSet());
        ZoneId timeZone = ZoneId.of(dbUser.getTimeZoneName());

        return new KcUser(
                kcId,
                u.getUsername(),
                u.getFirstName(),
                u.getLastName(),
                u.getEmail(),
                authorities,
                timeZone,
                areaIds,
                u.isEnabled());
    }

    /**
     * Returns authorities persisted in the DB; realm and client roles are currently not used.
     */
    public Collection<GrantedAuthority> mergeRoles(
            Collection<String> dbRoles,
            Collection<String> realmRoles,
            Collection<String> clinetRoles) {
        // Collecting into a Set merges duplicate role strings; a user with no database roles gets
        // no authorities, whatever the provider's realm roles are.
        return dbRoles.stream().map(r -> (GrantedAuthority) new SimpleGrantedAuthority(r)).collect(Collectors.toSet());
    }

    /**
     * The principal must be a KeycloakUserDetails or the cast throws ClassCastException. No
     * database lookup happens, and every user built here gets the same fixed id, so any two of
     * them compare equal.
     */
    private KcUser createFromUserNameAndPassowordAuthentication(UsernamePasswordAuthenticationToken authToken) {
        Object principal = Objects.requireNonNull(authToken.getPrincipal(),
                "Principal of UsernamePasswordAuthenticationToken must not be null");
        KeycloakUserDetails u = (KeycloakUserDetails) principal;
        return new KcUser(new UUID(0, 1),
                u.getUsername(),
                u.getFirstName(),
                u.getLastName(),
                u.getEmail(),
                u.getAuthorities(),
                u.getTimeZone(),
                u.getAreaIds(),
                u.isEnabled());
    }

    /**
     * Dispatches on the authentication type: JWT logins go through the claims builder, which
     * touches the database, and username/password logins through the principal. Other types throw
     * IllegalStateException, and a missing authentication throws NullPointerException.
     */
    public KcUser currentUser() {
        Authentication auth = Objects.requireNonNull(
                SecurityContextHolder.getContext().getAuthentication(),
                "No user is currently authenticated");
        return switch (auth) {
            case JwtAuthenticationToken jaut -> createUserFromClaims(jaut.getTokenAttributes());
            case UsernamePasswordAuthenticationToken authToken -> createFromUserNameAndPassowordAuthentication(authToken);
            default -> throw new IllegalStateException(
                    "Authentication of type " + auth.getClass().getName() + " is not supported");
        };
    }

    /**
     * A token with no realm_access claim, or an empty one, yields no authorities even when the
     * database holds roles. Otherwise only database roles are returned, and a first-seen subject
     * gets a new database row.
     */
    public Collection<GrantedAuthority> loadRolesFromJwtAndDatabase(Jwt source) {
        // ignore unchecked, because keycloak has wild generic types
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Map<String, Object> realmAccess = (Map) source.getClaims().get("realm_access");
        if (realmAccess == null || realmAccess.isEmpty()) {
            return List.of();
        }
        UUID kcUserId = UUID.fromString(source.getSubject());
        Collection<GrantedAuthority> dbRoles = loadAuthoritiesFromDatabase(kcUserId);
        // A list with a single stream; flattening it into a Set drops duplicate authorities.
        List<Stream<GrantedAuthority>> allStreams = List.of(
                dbRoles.stream());
        return allStreams.stream().flatMap(a -> a).collect(Collectors.toSet());

    }

    /**
     * An unknown id first gets a new row with no roles, so the result is an empty set.
     */
    public Collection<GrantedAuthority> loadAuthoritiesFromDatabase(UUID kcUserId) {
        return getOrCreateKeycloakUserById(kcUserId)
                .getRoles()
                .stream()
                .map(r -> (GrantedAuthority) new SimpleGrantedAuthority(r))
                .collect(Collectors.toSet());
    }

    /**
     * Null gives an empty list. Example: pdm-area-admin becomes ROLE_AREA_ADMIN, while
     * PDM-area-admin is dropped because the filter is case-sensitive.
     */
    public static final List<GrantedAuthority> convertKeyCloakRolesToGrantedaAuthority(
            @Nullable Collection<String> roles) {
        if (roles == null) {
            return List.of();
        }
        return roles
                .stream()
                .filter(r -> r.startsWith(KC_ROLE_PREFIX))
                .map(KeycloakUserService::convertKeyCloakRoleName)
                .map(r -> (GrantedAuthority) new SimpleGrantedAuthority(r))
                .toList();
    }

    /**
     * On a miss, saves and returns a new enabled user with the default time zone, no areas, no
     * roles and the current time as updated.
     */
    public User getOrCreateKeycloakUserById(UUID kcId) {
        Optional<User> u = userRepo.findByKeycloakId(kcId);
        if (u.isPresent()) {
            return u.get();
        }

        User nu = new User();
        nu.setTimeZoneName(KcUser.DEFAULT_TIME_ZONE.toString());
        nu.setKeycloakId(kcId);
        nu.setEnabled(true);
        nu.setFoundInKeycloak(true);
        nu.setAreas(List.of());
        nu.setRoles(Set.of());
        nu.setUpdated(OffsetDateTime.now());
        return userRepo.save(nu);
    }

    /**
     * Example: pdm-zone-viewer becomes zone-viewer, then zone_viewer, then ZONE_VIEWER, then
     * ROLE_ZONE_VIEWER. A name without the prefix is converted too, so admin becomes ROLE_ADMIN.
     */
    public static String convertKeyCloakRoleName(String kcRoleName) {
        String role = Strings.CI.removeStart(kcRoleName, KC_ROLE_PREFIX);
        role = role.replace("-", "_");
        role = role.toUpperCase();
        role = "ROLE_" + role;
        return role;
    }

}
