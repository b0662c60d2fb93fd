/*
 * Answers who the current user is and what they may access. User lookups go to the identity
 * provider's admin client for the configured realm and are converted through KeycloakUserService,
 * which also creates missing database rows. Access checks compare an entity's area id with the
 * current user's area ids. Forbidden and not-found responses are logged and turned into
 * placeholder users or an empty page instead of being thrown. Each currentUser call rebuilds the
 * user from the security context, so every hasRightFor and find call repeats that work.
 */
package de.melnoto.pcon.config.security.auth;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.AreaRepository;
import de.melnoto.pcon.repositories.ZoneRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.controllers.KeycloakProperties;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.resource.RealmResource;
import org.keycloak.representations.idm.UserRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for user and access right - related functions.
 * Also jwt token and users mapping can be determined here.
 */
@Repository
@NullMarked
public class SecurityService {

    private static final Logger log = LoggerFactory.getLogger(SecurityService.class);

    private final AreaRepository areaRepo;
    private final ZoneRepository zoneRepo;
    private final PdmRepository pdmRepo;
    private final KeycloakUserService keycloakUserService;
    private final KeycloakProperties keycloakProps;
    private final Keycloak keycloak;

    SecurityService(AreaRepository areaRepo,
            ZoneRepository zoneRepo,
            PdmRepository pdmRepo,
            KeycloakUserService keycloakUserService,
            KeycloakProperties keycloakProps,
            Keycloak keycloak) {
        this.areaRepo = areaRepo;
        this.zoneRepo = zoneRepo;
        this.pdmRepo = pdmRepo;
        this.keycloakUserService = keycloakUserService;
        this.keycloakProps = keycloakProps;
        this.keycloak = keycloak;
    }

    /** Accesses the DB and if the user was not already saved, he will be saved */
    @Transactional
    public User getUserByKeycloakId(UUID kcId) {
        return keycloakUserService.getOrCreateKeycloakUserById(kcId);
    }

    /**
     * A forbidden response logs setup hints and returns NULL_USER. A missing user returns
     * unresolved(userId), which keeps the requested id, so callers can tell the two cases apart by
     * id. Other exceptions propagate.
     */
    public KcUser findOtherUser(UUID userId) {
        try {
            UserRepresentation user = keycloak
                    .realm(keycloakProps.getRealm())
                    .users()
                    .get(userId.toString())
                    .toRepresentation();
            return keycloakUserService.createFromKeycloakRepresentation(user);
        } catch (ForbiddenException e) {
            log
                    .atError()
                    .setMessage("""
                            Keycloak rejected to give user details.
                            Please inspect client '{}' in realm '{}' and be sure that:
                            1. Authentication flow contains 'Service account roles'
                            2. Client's 'Service account roles' tab contains clients role 'view-users' (realm-managemet)
                            3. Restart PDM.control or wait few minutes until access token expires""")
                    .addArgument(keycloakProps.getClientPrivateId())
                    .addArgument(keycloakProps.getRealm())
                    .log();
            return KcUser.NULL_USER;
        } catch (NotFoundException e) {
            log
                    .atWarn()
                    .setMessage("User '{}' was not found in Keycloak. Reason: {}")
                    .addArgument(userId)
                    .addArgument(e.getMessage())
                    .log();
            return KcUser.unresolved(userId);
        }
    }

    public Page<KcUser> listAllUsers(Pageable pageable, String filter) {
        // The long offset is cast to int, so offsets above Integer.MAX_VALUE wrap; the page size
        // becomes the provider's maximum result count.
        int first = (int) pageable.getOffset();
        int max = pageable.getPageSize();
        // A blank or empty filter is sent as null, so count and search cover all users.
        String kcFilter = StringUtils.isNotBlank(filter) ? filter : null;
        try {
            RealmResource realm = keycloak.realm(keycloakProps.getRealm());
            Integer kcUserCount = realm
                    .users()
                    .count(kcFilter);

            List<UserRepresentation> users = realm
                    .users()
                    .search(kcFilter, first, max);
            // An empty result at an offset below the reported total is only logged, and the empty
            // page is still returned. Example: count 50, offset 20 and no users returned triggers
            // the warning.
            if (users.isEmpty() && (first < kcUserCount)) {
                log
                        .atWarn()
                        .setMessage(
                                """
                                        Keycloak did not return any user details, although it reported that there are {} users matching the filter.
                                        Please inspect client '{}' in realm '{}' and be sure that:
                                        1. Authentication flow contains 'Service account roles'
                                        2. Client's 'Service account roles' tab contains clients role 'view-users' (realm-managemet)
                                        3. Restart PDM.control or wait few minutes until access token expires""")
                        .addArgument(kcUserCount)
                        .addArgument(keycloakProps.getClientPrivateId())
                        .addArgument(keycloakProps.getRealm())
                        .log();
            }
            // Converting each user also gets or creates its database row.
            List<KcUser> kcUsers = users
                    .stream()
                    .map(keycloakUserService::createFromKeycloakRepresentation)
                    .toList();
            // The page total is the provider's count for the filter, not the size of kcUsers;
            // count and search are separate requests.
            return new PageImpl<>(kcUsers, pageable, kcUserCount);
        } catch (ForbiddenException e) {
            log
                    .atError()
                    .setMessage("""
                            Keycloak rejected to list users.
                            Please inspect client '{}' in realm '{}' and be sure that:
                            1. Authentication flow contains 'Service account roles'
                            2. Client's 'Service account roles' tab contains clients role 'query-users' (realm-managemet)
                            3. Restart PDM.control or wait few minutes until access token expires""")
                    .addArgument(keycloakProps.getClientPrivateId())
                    .addArgument(keycloakProps.getRealm())
                    .log();
            // A forbidden listing returns an empty page with total 0 instead of an error.
            return new PageImpl<>(List.of(), pageable, 0);
        }

    }

    /**
     * Each resolver has its own HashMap cache with no eviction, so cached users live as long as
     * the resolver.
     */
    public KeycloakUserResolver createUserResolver() {
        return new CachedKeycloakUserResolver(this);
    }

    public KcUser currentUser() {
        return keycloakUserService.currentUser();
    }

    /**
     * Loads only the areas whose ids the current user holds; findAllById leaves out ids with no
     * row.
     */
    @Transactional
    public List<Area> findAreas() {
        KcUser user = currentUser();
        return areaRepo.findAllById(user.areaIds());
    }

    public List<Area> findAreas(KcUser user) {
        return areaRepo.findAllById(user.areaIds());
    }

    @Transactional
    public List<Pdm> findPdms() {
        KcUser user = currentUser();
        return pdmRepo.findByAreaId(user.areaIds());
    }

    @Transactional
    public List<Pdm> findPdms(KcUser user) {
        return pdmRepo.findByAreaId(user.areaIds());
    }

    @Transactional
    public List<Zone> findZones(KcUser user) {
        return zoneRepo.findByAreaId(user.areaIds());
    }

    /**
     * True only with two or more area ids; one or none gives false.
     */
    public boolean hasMoreAreas() {
        return currentUser().areaIds().size() > 1;
    }

    /**
     * Reloads the PDM by id instead of using the passed object's zone, so a PDM that is not found,
     * or has no zone, is denied.
     */
    public boolean hasRightFor(Pdm pdm) {
        // A PDM without a zone belongs to no area.
        return pdmRepo
                .findById(pdm.getId())
                .filter(p -> p.getZone() != null && currentUser().areaIds().contains(p.getZone().getArea().getId()))
                .isPresent();
    }

    public boolean deniedFor(Pdm pdm) {
        return !hasRightFor(pdm);
    }

    /**
     * Uses the passed area's id directly with no database lookup, unlike the PDM and zone checks.
     */
    public boolean hasRightFor(Area area) {
        return currentUser().areaIds().contains(area.getId());
    }

    public boolean deniedFor(Area area) {
        return !hasRightFor(area);
    }

    /**
     * Reloads the zone by id and checks its area's id, so a zone that is not found is denied.
     */
    public boolean hasRightFor(Zone zone) {
        return zoneRepo
                .findById(zone.getId())
                .filter(z -> currentUser().areaIds().contains(z.getArea().getId()))
                .isPresent();
    }

    public boolean deniedFor(Zone zone) {
        return !hasRightFor(zone);
    }
}
