package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.AreaRepository;
import de.melnoto.pcon.repositories.ZoneRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Utility service responsible to load the entity instances, ensuring the current
 * user is rightfully authenticated and properly allowed.
 *
 */
@Service
public class SecureEntityLoaderService {

    @PersistenceContext
    private EntityManager entityManager;

    private final SecurityService securityService;
    private final PdmRepository pdmRepo;
    private final ZoneRepository zoneRepo;
    private final AreaRepository areaRepo;

    public SecureEntityLoaderService(SecurityService securityService, PdmRepository pdmRepo, ZoneRepository zoneRepo,
            AreaRepository areaRepo) {
        this.securityService = securityService;
        this.pdmRepo = pdmRepo;
        this.zoneRepo = zoneRepo;
        this.areaRepo = areaRepo;
    }

    /**
     * Load an area specified by id. Raise exception if user is not permitted to access
     * this area or the area is not found
     * 
     * @param id ID of the area to load
     * @return the area queried by the current user
     * @throws EntityNotAvailableException if the user is not allowed
     */
    @Transactional
    public Area loadArea(int id) {
        // The user is read once and used for the filter. An area is visible only if its ID is
        // among the user's area IDs.
        var user = securityService.currentUser();
        // A missing area and a forbidden one end in the same not-found exception, so callers
        // cannot tell the two cases apart.
        return areaRepo.findById(id)
            .filter(a -> user.areaIds().contains(a.getId()))
            .orElseThrow(() -> makeException("area", id));
    }

    /**
     * Load a zone specified by id. Raise exception if user is not permitted to access this
     * zone or the zone is not found
     * 
     * @param id ID of the zone to load
     * @return the zone queries by the current user
     * @throws EntityNotAvailableException if the user is not allowed
     */
    @Transactional
    public Zone loadZone(int id) {
        var user = securityService.currentUser();
        // A zone is visible when its owning area is among the user's areas.
        return zoneRepo.findById(id)
            .filter(z -> user.areaIds().contains(z.getArea().getId()))
            .orElseThrow(() -> makeException("zone", id));
    }

    /**
     * Load a PDM specified by id. Raise exception if user is not permitted to access this
     * PDM or the PDM is not found
     * 
     * @param id ID of the PDM to load
     * @return the PDM queried by the current user
     * @throws EntityNotAvailableException if the user is not allowed
     */
    @Transactional
    public Pdm loadPdm(int id) {
        var user = securityService.currentUser();
        // Access is decided through the PDM's zone to its area; a PDM without a zone belongs to no
        // area and is not found.
        return pdmRepo.findById(Integer.valueOf(id))
            .filter(p -> p.getZone() != null && user.areaIds().contains(p.getZone().getArea().getId()))
            .orElseThrow(() -> makeException("PDM", id));
    }

    /**
     * Test if the current user is allowed to gain access to the specific area.
     * 
     * @param area Area the user wants to access
     * @throws EntityNotAvailableException if the user has no right to access the
     * specified area.
     * @see SecurityService#deniedFor(Area)
     */
    public void checkAreaAccessForCurrentUser(Area area) {
        // This check reports FORBIDDEN, unlike the loaders, which report NOT_FOUND for both a
        // missing and a forbidden entity.
        if (securityService.deniedFor(area))
            throw new EntityNotAvailableException(
                HttpStatus.FORBIDDEN,
                "You do not have right to access area with id " + area.getId() + " .");
    }

    /**
     * Create an exception of type entity not available.
     * 
     * @param objName Name of the object to use in the message text.
     * @param objId Object ID to use in the message text
     * @return an exception of type entity not available
     */
    public EntityNotAvailableException makeException(String objName, int objId) {
        // The message always names the current user's login and ID, whether or not the entity
        // exists.
        var user = securityService.currentUser();
        return new EntityNotAvailableException(
            HttpStatus.NOT_FOUND,
            "The " + objName + " with id " + objId
                + " doesn't exist in the database or user " + user.login() + "(" + user.id()
                + ") has no right to access it.");
    }

}
