/*
 * Reads the logged-in principal from Spring Security's thread-bound context and uses its login to
 * load the matching User entity and the areas, zones and PDMs tied to that login through
 * repository queries. Each hasRightFor check reloads the full list for the current login and
 * matches the given entity by id, so every check costs one query. Role checks test the principal's
 * granted authorities. Anonymous sessions get an empty list, null or false.
 */
package de.melnoto.pcon.ui.services;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.AreaRepository;
import de.melnoto.pcon.repositories.UserRepository;
import de.melnoto.pcon.repositories.ZoneRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class SecurityService {

    @PersistenceContext
    private EntityManager entityManager;
    
    @Autowired
    private AreaRepository areaRepo;
    
    @Autowired
    private ZoneRepository zoneRepo;
    
    @Autowired
    private PdmRepository pdmRepo;
    
    @Autowired
    private UserRepository userRepo;

    /**
     * Precondition: a non-anonymous authentication must be present, and its principal must be a
     * UserDetails. Otherwise the cast or the call on auth throws.
     */
    public Optional<UserDetails> getUserDetails() {
        final Authentication auth =
            SecurityContextHolder.getContext().getAuthentication();

        // anonymous authentication carries no user details
        if (!(auth instanceof AnonymousAuthenticationToken)) {
            return Optional.of((UserDetails) auth.getPrincipal());
        }
        return Optional.empty();
    }

    public String getCurrentUserLogin() {
        return getUserDetails().map(UserDetails::getUsername).orElse(null);
    }

    @Transactional(readOnly = true)
    public User getCurrentUser() {
        // Returns null both when the session is anonymous and when no User row has that login.
        return getUserDetails() //
            .flatMap(u -> userRepo.findByLogin(u.getUsername())) //
            .orElse(null);
    }
    
    @Transactional
    public List<Area> getCurrentAreas() {
        final User user = getCurrentUser();
        // Short-circuits to an empty list so the overload below is never called with null, since
        // it calls user.getLogin() without a check.
        return user == null ? List.of() : getCurrentAreas(user);
    }

    @Transactional
    public List<Area> getCurrentAreas(User user) {
        // Areas are resolved through the User entity's login. An authenticated login with no User
        // row therefore yields no areas here, while PDMs and zones are queried straight from the
        // principal's username.
        return areaRepo.forUserLogin(user.getLogin());
    }

    @Transactional
    public List<Pdm> getCurrentPdms() {
        return getUserDetails() //
            .map(UserDetails::getUsername) //
            .map(login -> pdmRepo.forUserLogin(login)) //
            .orElse(List.of());
    }


    @Transactional
    public List<Zone> getCurrentZones() {
        return getUserDetails() //
            .map(UserDetails::getUsername) //
            .map(login -> zoneRepo.forUserLogin(login)) //
            .orElse(List.of());
    }
    
    @Transactional
    public boolean hasMoreAreas() {
        // True only for two or more areas. For example, one area gives 1 > 1, which is false.
        return getCurrentAreas().stream().count() > 1L;
    }
    
    @Transactional
    public boolean hasRightFor(Pdm pdm) {
        // Matching is by id via Objects.equals, so a different instance with the same id still
        // counts, and two null ids also count as equal.
        return getCurrentPdms().stream() //
            .anyMatch(p -> Objects.equals(p.getId(), pdm.getId()));
    }

    @Transactional
    public boolean deniedFor(Pdm pdm) {
        return !hasRightFor(pdm);
    }

    @Transactional
    public boolean hasRightFor(Area area) {
        return getCurrentAreas().stream() //
            .anyMatch(a -> Objects.equals(a.getId(), area.getId()));
    }

    @Transactional
    public boolean deniedFor(Area area) {
        return !hasRightFor(area);
    }
    
    @Transactional
    public boolean hasRightFor(Zone zone) {
        return getCurrentZones().stream() //
            .anyMatch(p -> Objects.equals(p.getId(), zone.getId()));
    }

    @Transactional
    public boolean deniedFor(Zone zone) {
        return !hasRightFor(zone);
    }
    
    public boolean hasRole(String requiredRole) {
        final Authentication auth =
            SecurityContextHolder.getContext().getAuthentication();

        // anonymous authentication carries no user details
        if (!(auth instanceof AnonymousAuthenticationToken)) {
            final UserDetails userDetail = (UserDetails) auth.getPrincipal();
            
            // Authorities compare by their role string, so the required role must match the
            // granted text exactly, including any prefix it carries.
            final SimpleGrantedAuthority reqAuthority =
                new SimpleGrantedAuthority(requiredRole);

            return userDetail.getAuthorities().contains(reqAuthority);
         
        }
        return false;
    }
    
    public boolean hasRole(UserRole requiredRole) {
        // Relies on the enum's toString producing exactly the authority string stored for the
        // principal.
        return hasRole(requiredRole.toString());
    }
}
