/*
 * Manages PDMs and their areas: it creates them on demand, counts PDMs by their most severe alert,
 * and loads PDMs restricted to the areas of the current user. createPdm runs in a new transaction
 * and first creates the area when needed, which also creates a default zone and a default
 * AreaCompany. It then attaches the PDM to the default zone and publishes an AreaUpdatedEvent.
 * Visibility comes from SecurityService: countPdmsWithIssue asks it for the user's areas, while
 * the PDM lookups check in JPQL that the current user is among the users of each PDM's area.
 */
package de.melnoto.pcon.ui.services;

import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.events.AreaUpdatedEvent;
import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaCompany;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmOperationalMode;
import de.melnoto.pcon.model.PdmStatus;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.model.zone.EnforcementMode;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.AreaCompanyRepository;
import de.melnoto.pcon.repositories.AreaRepository;
import de.melnoto.pcon.repositories.PdmHwDevicesRepository;
import de.melnoto.pcon.repositories.PdmStatusRepository;
import de.melnoto.pcon.repositories.ZoneRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.time.ZoneId;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PdmService {

  private static final Logger logger = LoggerFactory.getLogger(PdmService.class);

	/**
	 * Used for the JPQL queries in findAndVerifyUserPdms that fetch zone and area together with
	 * each PDM.
	 */
	private final EntityManager entityManager;
	private final PdmRepository pdmRepo;
	private final AreaRepository areaRepo;
	private final ZoneRepository zoneRepo;
	private final PdmHwDevicesRepository hwDeviceRepo;
	private final SecurityService securityService;
	private final PdmStatusRepository pdmStatusRepo;
	private final AreaCompanyRepository areaCompanyRepo;
	private final ApplicationEventPublisher applicationEventPublisher;

	public PdmService(EntityManager entityManager, PdmRepository pdmRepo, AreaRepository areaRepo,
			ZoneRepository zoneRepo, PdmHwDevicesRepository hwDeviceRepo, SecurityService securityService,
			PdmStatusRepository pdmStatusRepo, AreaCompanyRepository areaCompanyRepo,
			ApplicationEventPublisher applicationEventPublisher) {
		this.entityManager = entityManager;
		this.pdmRepo = pdmRepo;
		this.areaRepo = areaRepo;
		this.zoneRepo = zoneRepo;
		this.hwDeviceRepo = hwDeviceRepo;
		this.securityService = securityService;
		this.pdmStatusRepo = pdmStatusRepo;
		this.areaCompanyRepo = areaCompanyRepo;
		this.applicationEventPublisher = applicationEventPublisher;
	}

	/**
	 * Creates PDM with given number in given area. If no such area exists yet it is also created.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public Pdm createPdm(int pdmNumber, int areaNumber) {
	  // createArea is called on this instance rather than through the Spring proxy, so its own
	  // @Transactional does not apply and it runs inside this new transaction.
	  Area area = areaRepo.findById(areaNumber).orElseGet(() -> createArea(areaNumber));
	  // Prefers the zone flagged as default and otherwise takes the first; the area must have at
	  // least one zone, which createArea guarantees.
	  Zone zone = area.getZones().stream()
        .filter(Zone::getIsDefaultZone)
        .findAny()
        .orElseGet(() -> area.getZones().get(0));
	  Pdm pdm = new Pdm();
	  pdm.setNumber(pdmNumber);
	  pdm.setName(Integer.toString(pdmNumber));	// set PDM name  to PDM number as start
	  pdm.setZone(zone);
	  pdm.setOpMode(PdmOperationalMode.ACTIVE);
	  pdmRepo.save(pdm);
	  // notify listeners that the area was updated
	  applicationEventPublisher.publishEvent(AreaUpdatedEvent.oneArea(this, areaNumber));
	  logger.info("New PDM number {} in area {} was automatically created.", pdmNumber, areaNumber);
	  return pdm;
	}

	@Transactional
  public Area createArea(int number) {
	  Area area = new Area();
    area.setId(number);
    area.setName(Integer.toString(number));
	  area.setTimeZoneName(ZoneId.systemDefault().getId());
    // The saved instance is kept because the zone and AreaCompany below must reference it.
    area = areaRepo.save(area);

    Zone zone = new Zone();
    zone.setArea(area);
    zone.setName(area.getName());
    zone.setColor("#f0f0f0");
    zone.setEnforcementMode(EnforcementMode.DISABLED);
    zone.setIsDefaultZone(true);
    zone = zoneRepo.save(zone);
    // Setting the zone list in memory lets createPdm find the default zone right away without
    // reloading the area.
    area.setZones(List.of(zone));

    AreaCompany ac = AreaCompany.createDefault(area);
    areaCompanyRepo.save(ac);
    logger.info("New area number {} was automatically created.", number);
	  return area;
  }


	/**
	 * Returns a PDM with given number and CPU ID (or empty Optional if no such PDM exists).
	 */
	@Transactional(readOnly = true)
	public Optional<Pdm> findPdmByNumberAndCpuId(int pdmNumber, String cpuId) {
		return hwDeviceRepo.findPdmByNumberAndCpuId(pdmNumber, cpuId);
	}

  /**
   * Returns, for each alert type, the number of PDMs whose max. alert type is
   * that type. PDMs with, for example, two warnings and one disturbing are only
   * counted as disturbing.
   *
   * Areas are accordingly restricted to the areas that are visible to the
   * current user.
   */
	public Map<AlertType, Integer> countPdmsWithIssue() {
	  // Fetch statuses from repository – PdmStatus is used as it has an alert type.
	   var userAreas = securityService.findAreas();
	   // Users with ROLE_PCON_SUPPORT pass true as the second argument of findInAreas.
	   var canViewAllStatsusMessates = securityService.currentUser().hasRole(UserRole.ROLE_PCON_SUPPORT);
	   List<PdmStatus> statuses = pdmStatusRepo.findInAreas(userAreas, canViewAllStatsusMessates);

	   // Reduces each PDM's statuses to the highest alert type by enum ordinal, starting from
	   // NONE, so the declaration order of AlertType defines severity. Example: a PDM whose three
	   // statuses have alert types with ordinals 1, 1 and 2 maps to the type with ordinal 2. A PDM
	   // without any status in the result does not appear.
	   Map<Pdm, AlertType> maxAlertByPdm = statuses
	       .stream()
         // Max. alert by PDM
	       .collect(Collectors.groupingBy(
	           PdmStatus::getPdm,
	           Collectors.mapping(
	               status -> status.getMessageConfig().getAlertType(),
	               Collectors.reducing(AlertType.NONE, BinaryOperator.maxBy((a1,a2) -> a1.ordinal() - a2.ordinal()))
	               )));

	   // Counts PDMs per alert type; a type that no PDM reaches is missing from the map rather
	   // than mapped to zero.
	   return maxAlertByPdm.entrySet()
	       .stream()
	       // Count for each alert type
	       .collect(Collectors.groupingBy(
	           Map.Entry::getValue, // By alert type
	           Collectors.summingInt(e -> 1) // Sum of counts
	           ));
	}

	/**
	 * Returns only PDMs whose area lists the current user among its users. Null or empty ids give
	 * all such PDMs. Otherwise, ids that do not exist or belong to areas the user is not in are
	 * left out silently, so the result may be shorter than pdmIds.
	 */
	@Transactional
	public List<Pdm> findAndVerifyUserPdms(Collection<Integer> pdmIds) {
    List<Pdm> pdms;
    if (pdmIds == null || pdmIds.isEmpty()) {
      TypedQuery<Pdm> query = entityManager.createQuery("FROM Pdm p JOIN fetch p.zone z JOIN fetch z.area WHERE :user in elements (z.area.users)", Pdm.class);
      // The stored user entity is needed because the query compares it with the members of
      // z.area.users.
      query.setParameter("user", securityService.getUserByKeycloakId(securityService.currentUser().id()));
      pdms = query.getResultList();
    } else {
      TypedQuery<Pdm> query = entityManager.createQuery("FROM Pdm p JOIN fetch p.zone z JOIN fetch z.area WHERE p.id in (:pdmIds) AND :user in elements (z.area.users)", Pdm.class);
      query.setParameter("pdmIds", pdmIds).setParameter("user", securityService.getUserByKeycloakId(securityService.currentUser().id()));
      pdms = query.getResultList();
    }
	  return pdms;
	}

  /**
   * Returns null both when the PDM does not exist and when the current user may not see it.
   */
  @Transactional
	public Pdm findAndVerifyUserPdm(int pdmId) {
    var pdmIds = new HashSet<Integer>();
    pdmIds.add(pdmId);
    var pdms = findAndVerifyUserPdms(pdmIds);
    if (pdms.isEmpty()) return null;
    else return pdms.get(0);
  }
}
