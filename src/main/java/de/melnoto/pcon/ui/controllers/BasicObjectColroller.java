/*
 * Serves the lookup data that the UI's filters need under /api/pcon/ui/: areas, zones, pdms,
 * payment filter options, status message settings, a zone tree and filtered pdm lists. Most
 * endpoints start from securityService.findAreas(), the areas the current caller may see, and map
 * the entities of those areas into Ui* view models. The two pdm list endpoints first resolve the
 * area, zone and pdm request parameters through pdmFilterRepo, and then reload the matched pdms
 * with a JPQL query before mapping them.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.look_up.LookupDbService;
import de.melnoto.pcon.core.look_up.payment_filters.PaymentFilterLookupDto;
import de.melnoto.pcon.core.look_up.status_filters.StatusFilterLookupDto;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.MessageConfigDefault;
import de.melnoto.pcon.model.MessageConfigUser;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.repositories.MessageConfigDefaultRepository;
import de.melnoto.pcon.repositories.MessageConfigUserRepository;
import de.melnoto.pcon.repositories.TariffInfoRepository;
import de.melnoto.pcon.repositories.ZoneRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.controllers.model.UiArea;
import de.melnoto.pcon.ui.controllers.model.UiPaymentFilters;
import de.melnoto.pcon.ui.controllers.model.UiPdm;
import de.melnoto.pcon.ui.controllers.model.UiPdmGeo;
import de.melnoto.pcon.ui.controllers.model.UiProject;
import de.melnoto.pcon.ui.controllers.model.UiStausConfig2;
import de.melnoto.pcon.ui.controllers.model.UiTariffInfo;
import de.melnoto.pcon.ui.controllers.model.UiZone;
import de.melnoto.pcon.ui.controllers.model.UiZone2;
import de.melnoto.pcon.ui.controllers.model.filter.FilterPdmInclusive;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/pcon/ui/")
public class BasicObjectColroller {
	
	
	/**
	 * Used only by the JPQL reloads in the two pdm list endpoints.
	 */
	@PersistenceContext
	private EntityManager entityManager;
	
	private SecurityService securityService;
	private PdmFilterRepository pdmFilterRepo;
	private TariffInfoRepository tariffInfoRepo;
	private MessageConfigDefaultRepository statusConfigDefaultRepo;
	private MessageConfigUserRepository statusConfigUserRepo;
	private ZoneRepository zoneRepo;
	private PdmRepository pdmRepo;
	private LookupDbService dbLookupService;
	

	
	
	
	/**
	 * All collaborators come in through the constructor, so the controller holds no state of its
	 * own beyond these references.
	 */
	public BasicObjectColroller(
			EntityManager entityManager,
			SecurityService securityService,
			PdmFilterRepository pdmFilterRepo,
			TariffInfoRepository tariffInfoRepo,
			MessageConfigDefaultRepository statusConfigDefaultRepo,
			MessageConfigUserRepository statusConfigUserRepo,
			ZoneRepository zoneRepo,
			PdmRepository pdmRepo,
			LookupDbService dbLookupService) {
		this.entityManager = entityManager;
		this.securityService = securityService;
		this.pdmFilterRepo = pdmFilterRepo;
		this.tariffInfoRepo = tariffInfoRepo;
		this.statusConfigDefaultRepo = statusConfigDefaultRepo;
		this.statusConfigUserRepo = statusConfigUserRepo;
		this.zoneRepo = zoneRepo;
		this.pdmRepo = pdmRepo;
		this.dbLookupService = dbLookupService;
		
	}






	@GetMapping("project/filter/pdms")
	@Transactional(readOnly = true)
	public UiProject getFilterProject(){
		// Each of the three sets is limited to the caller's areas, so the UI never receives zones
		// or pdms outside them.
		var result = new UiProject();
		var areas = securityService.findAreas();
		result.setAreas(areas.stream().map(UiArea::new).collect(Collectors.toSet()));
		
		// Collecting to sets drops duplicates according to the equals and hashCode of the Ui
		// types.
		result.setZones(zoneRepo.findByAreaIn(areas)
				.stream()
				.map(UiZone2::new).collect(Collectors.toSet()));
		
		result.setPdms(pdmRepo.findByArea(areas)
				.stream()
				.map(UiPdm::new)
				.collect(Collectors.toSet()));
		return result;
	}
	
	
	@GetMapping("project/filter/payments")
	@Transactional(readOnly = false)
	public List<UiPaymentFilters> getFilterPayments(){
		List<Area> areas = securityService.findAreas();
		List<PaymentFilterLookupDto> dbLookups = dbLookupService.findPaymentFilters(areas);
		
		// The tariff ids of all areas are gathered first, so that every TariffInfo loads in one
		// findAllById call instead of one call per area.
		Set<Integer> uniqueTariffsIds = dbLookups.stream()
				.flatMap(l -> l.getTariffIds().stream())
				.collect(Collectors.toSet());
		
		List<TariffInfo> allTariffInfos = StreamSupport.stream(tariffInfoRepo.findAllById(uniqueTariffsIds).spliterator(), false).toList();
		
		
		// Builds exactly one UiPaymentFilters per permitted area, in the order of the areas. An
		// area with no lookup row still gets an entry, made from a dto that holds only its id.
		return areas.stream().map(a -> {
			UiPaymentFilters areaFilters = new UiPaymentFilters();
			
			PaymentFilterLookupDto dbLookup = dbLookups.stream()
					.filter(l -> l.getArea().equals(a.getId()))
					.findFirst()
					.orElseGet(() -> new PaymentFilterLookupDto(a.getId()));
			
			areaFilters.setArea(dbLookup.getArea());
			areaFilters.setReasons(dbLookup.getPaymentReasons());
			areaFilters.setTypes(dbLookup.getPaymentTypes());
			
			// A null entry among the tariff ids can never match a loaded TariffInfo id, so it is
			// added separately below as a UiTariffInfo built from null.
			boolean hasNullTariff = dbLookup.getTariffIds().contains(null);
			
			// Example: the area's tariff ids are {3, 7, null} and the loaded infos are ids 3, 5
			// and 7. This keeps 3 and 7, and the null is then added as its own entry.
			Set<TariffInfo> tariffInfos = allTariffInfos.stream()
					.filter(ti -> dbLookup.getTariffIds().contains(ti.getId()))
					.collect(Collectors.toSet());
			
			areaFilters.setTariffInfos(tariffInfos.stream().map(UiTariffInfo::new).collect(Collectors.toSet()));
			
			if (hasNullTariff)
				areaFilters.getTariffInfos().add(new UiTariffInfo(null));
			
			
			return areaFilters;
		}).toList();
	}
	
	
	
	@GetMapping("project/filter/status/used")
	@Transactional(readOnly = false)
	public Collection<UiStausConfig2> getStatusConfig(Authentication authentication, KcUser user){
		// The support role is passed on to the lookup, which decides from it how many of the used
		// status messages are returned.
		boolean showAllStatusMessages = user.hasRole(UserRole.ROLE_PCON_SUPPORT);
		var areas = securityService.findAreas();
		var result = new HashMap<Short, UiStausConfig2>();
		statusConfigDefaultRepo.findAll();
		
		// Maps an area id to that area's user-specific message settings, so each area's overrides
		// can be found without a query per message.
		var userConfigMap = statusConfigUserRepo.findByAreaIn(areas).stream()
				.collect(Collectors.groupingBy(v -> v.getArea().getId()));
		
		
		List<StatusFilterLookupDto> dbLookupUsedMsgs = dbLookupService.findStatusFilters(areas, showAllStatusMessages);
		
		
		// Builds a single UiStausConfig2 per status number, shared by all areas that use it, and
		// appends one AreaConfig to it for each such area.
		for (var areaAndSmNumbers : dbLookupUsedMsgs) {
			List<MessageConfigUser> userMsgs = userConfigMap.getOrDefault(areaAndSmNumbers.getArea(), List.of());

			for (Short smNr : areaAndSmNumbers.getStatuses()) {
				// get or create ui model
				Optional<UiStausConfig2> oUiSm = Optional.ofNullable(result.get(smNr))
						.or(() -> statusConfigDefaultRepo.findById(smNr).map(UiStausConfig2::new));
				
				
				if (oUiSm.isPresent()) {
					result.put(smNr, oUiSm.get());
					// The user setting for this area and number wins, and otherwise the default's
					// manual flag applies. Example: number 5 is used in areas 1 and 2, and only
					// area 1 has a user row with manual=true. The result is one config holding (1,
					// true) and (2, the default flag).
					Boolean isManual = userMsgs.stream().filter(um -> smNr.equals(um.getNumber())).findAny()
							.map(MessageConfigUser::isManual).orElse(oUiSm.get().isManual());
					
						oUiSm.get().getAreas().add(
								new UiStausConfig2.AreaConfig(areaAndSmNumbers.getArea(), isManual));
				}
			}
		}		
		
		// The values come back in HashMap order, not sorted by number.
		return result.values();
	}
	
	
	@GetMapping("project/filter/status/all")
	public Collection<UiStausConfig2> getStatusConfig2(Authentication authentication, KcUser user){
		// Support users see every default config, and all other users see only the essential ones.
		boolean showAllStatusMessages = user.hasRole(UserRole.ROLE_PCON_SUPPORT);
		
		Iterable<MessageConfigDefault> allStatusConfig = showAllStatusMessages ? statusConfigDefaultRepo.findAll() : statusConfigDefaultRepo.findByEssentialTrue();
		
		return StreamSupport.stream(allStatusConfig.spliterator(), false)
				.map(UiStausConfig2::new)
				.toList();
	}
	
	
	
	
	@GetMapping("areas/zones")
	@PreAuthorize("isAuthenticated()")
	@Transactional(readOnly = true)
	public List<Map<String, Object>> getZoneTree() {
		// Each list item is a map with the keys "area" and "zones". The zones are read through the
		// area's association inside this read-only transaction.
		Collection<Area> allowedAreas = securityService.findAreas();

		var uiResult = new LinkedList<Map<String, Object>>();

		for (var a : allowedAreas) {
			var uiResultItem = new HashMap<String, Object>();
			uiResultItem.put("area", new UiArea(a));
			uiResultItem.put("zones", a.getZones().stream()
					.map(z -> new UiZone(z, true))
					.collect(Collectors.toSet()));
			uiResult.add(uiResultItem);
		}

		return uiResult;
	}
	
	
	@GetMapping("pdms")
	@PreAuthorize("isAuthenticated()")
	@Transactional(readOnly = true)
	public List<UiPdm> getPdmsFiltered(
		@RequestParam(name = "area", required = false) Set<Integer> uiAreaIds,
		@RequestParam(name = "zone", required = false) Set<Integer> uiZoneIds,
		@RequestParam(name = "pdm", required = false) Set<Integer> uiPdmIds
		) {

		
		// Any request parameter that is left out arrives as null.
		var pdmFilter = new FilterPdmInclusive(uiAreaIds, uiZoneIds, uiPdmIds);
		
		List<Pdm> pdms = pdmFilterRepo.findPdmsByInclusiveFilter(pdmFilter);
		// Returning early avoids binding an empty list to the IN clause below.
		if (pdms.isEmpty()) {
			return List.of();
		}
		// The pdms returned by the filter are reloaded by entity through this query before they
		// are mapped to UiPdm.
		return entityManager
				.createQuery("from Pdm p where p in (:pdms)", Pdm.class)
				.setParameter("pdms", pdms)
				.getResultStream()
				.map(UiPdm::new).toList();
	}
	
	
	
	@GetMapping("pdms/geo")
	@PreAuthorize("isAuthenticated()")
	@Transactional(readOnly = true)
	public List<UiPdmGeo> getPdmsGeoFiltered(
		@RequestParam(name = "area", required = false) Set<Integer> uiAreaIds,
		@RequestParam(name = "zone", required = false) Set<Integer> uiZoneIds,
		@RequestParam(name = "pdm", required = false) Set<Integer> uiPdmIds
		) {
		var pdmFilter = new FilterPdmInclusive(uiAreaIds, uiZoneIds, uiPdmIds);
		List<Pdm> pdms = pdmFilterRepo.findPdmsByInclusiveFilter(pdmFilter);

		if (pdms.isEmpty()) {
			return List.of();
		}
		
		
		// JOIN FETCH loads each pdm's zone in the same query rather than through a separate lazy
		// load during the mapping.
		return entityManager
				.createQuery("FROM Pdm p JOIN FETCH p.zone WHERE p in (:pdms)", Pdm.class)
				.setParameter("pdms", pdms)
				.getResultStream()
				.map(UiPdmGeo::new).toList();
	}
	
	
	
}
