/*
 * Serves pdm locations as GeoJSON FeatureCollections under /api/pcon/ui/gis. The endpoints for one
 * area, zone or pdm look it up by id, answer 404 if the query finds nothing, and answer 403 when
 * securityService.deniedFor its owning area. Only after those checks do they convert pdms with
 * makePdmFeatureCollection. The filtered endpoint selects pdms through pdmFilterRepository. Pdms
 * lacking either coordinate never become features, and BodyCoordinates is the JSON body of the
 * POST endpoint.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.controllers.model.filter.FilterPdmInclusive;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.geojson.Feature;
import org.geojson.FeatureCollection;
import org.geojson.Point;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pcon/ui/gis")
public class GisController {

	@PersistenceContext
	private EntityManager entityManager;
	
	@Autowired
	private SecurityService securityService;
	
	@Autowired
	private PdmFilterRepository pdmFilterRepository;
	
	@Autowired
	private PdmRepository pdmRepo;

	
	//++++++++++++++++++ id ++++++++++++++++++++
	
	@PreAuthorize("isAuthenticated()")
	@GetMapping("area/{id}/pdms")
	public Object getAreaPdmLocations(@PathVariable("id") int areaId) {

		// Because of the inner joins to zones and pdms, an area that has no pdms yields no rows
		// and so gets 404. The query returns one row per joined pdm.
		List<Area> areas = entityManager.createQuery(""
				+ "SELECT a FROM Area a\n"
				+ "JOIN a.zones z JOIN z.pdms\n"
				+ "WHERE a.id = :areaId",
				Area.class)
		.setParameter("areaId", areaId)
		.getResultList();

		if(areas.isEmpty()) {
			return new ResponseEntity<String>(HttpStatus.NOT_FOUND);
		}

		// Every row is the same area, so the first one is enough for the access check.
		var area = areas.get(0);
		if(securityService.deniedFor(area)) {
			return new ResponseEntity<String>(HttpStatus.FORBIDDEN);
		}

		// The pdms are loaded again through pdmRepo rather than taken from the joined query.
		return makePdmFeatureCollection(pdmRepo.findByArea(area));
	}
	
	
	
	@PreAuthorize("isAuthenticated()")
	@GetMapping("zone/{id}/pdms")
	@Transactional
	public Object getZonePdmLocations(@PathVariable("id") int zoneId) {
		// The inner JOIN FETCH means that a zone without pdms is answered with 404, just as a
		// missing zone is.
		List<Zone> zones = entityManager.createQuery(""
				+ "FROM Zone zone\n"
				+ "JOIN FETCH zone.pdms\n"
				+ "WHERE zone.id = :zoneId",
				Zone.class)
		.setParameter("zoneId", zoneId)
		.getResultList();
		if(zones.isEmpty()) {
			return new ResponseEntity<String>(HttpStatus.NOT_FOUND);
		}
		var zone = zones.get(0);

		// The access check is made against the area that owns the zone.
		var area = zone.getArea();
		if(securityService.deniedFor(area)) {
			return new ResponseEntity<String>(HttpStatus.FORBIDDEN);
		}
		return makePdmFeatureCollection(zone.getPdms());
	}
	
	@PreAuthorize("isAuthenticated()")
	@GetMapping("pdm/{id}")
	@Transactional
	public ResponseEntity<FeatureCollection> getPdmLocation(@PathVariable(name = "id") int pdmId) {
		// Fetching the zone and its area here lets getZone().getArea() below run without further
		// loading.
		List<Pdm> pdms = entityManager.createQuery(""
				+ "SELECT pdm\n"
				+ "FROM Pdm pdm\n"
				+ "JOIN FETCH pdm.zone z JOIN FETCH z.area\n"
				+ "WHERE pdm.id = :pdmId\n",
				Pdm.class)
		.setParameter("pdmId", pdmId)
		.getResultList();

		if(pdms.isEmpty()) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}
		
		var area = pdms.get(0).getZone().getArea();
		
		if(securityService.deniedFor(area)) {
			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}
		
		// A pdm with no coordinates still returns 200, with an empty collection.
		return new ResponseEntity<>(makePdmFeatureCollection(pdms), HttpStatus.OK);
	}
	
	@PreAuthorize("isAuthenticated()")
	@PostMapping(
			path = "pdm/{id}",
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@Transactional
	public ResponseEntity<Object> setPdmLocation(
			@PathVariable(name = "id") int pdmId,
			@RequestBody BodyCoordinates coordinates) {
		
		// Runs the same lookup, 404 response and access check as the GET endpoint for a single
		// pdm.
		List<Pdm> pdms = entityManager.createQuery(""
				+ "SELECT pdm\n"
				+ "FROM Pdm pdm\n"
				+ "JOIN FETCH pdm.zone z JOIN FETCH z.area\n"
				+ "WHERE pdm.id = :pdmId\n",
				Pdm.class)
		.setParameter("pdmId", pdmId)
		.getResultList();

		if(pdms.isEmpty()) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}
		
		var area = pdms.get(0).getZone().getArea();
		
		if(securityService.deniedFor(area)) {
			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}
		
		throw new NotImplementedException("The method is not yet implemented.");
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	//++++++++++++++++++ filtered ++++++++++++++++++++
	
	@PreAuthorize("isAuthenticated()")
	@GetMapping("pdms")
	@Transactional
	public Object getPdmsLocation(
		@RequestParam(name = "area", required = false) Set<Integer> uiAreaIds,
		@RequestParam(name = "zone", required = false) Set<Integer> uiZoneIds,
		@RequestParam(name = "pdm", required = false) Set<Integer> uiPdmIds
		) {
		
		var pdmFilter = new FilterPdmInclusive(uiAreaIds, uiZoneIds, uiPdmIds);
		
		List<Pdm> pdms = pdmFilterRepository.findPdmsByInclusiveFilter(pdmFilter);

		// The coordinate condition leaves out pdms that makePdmFeatureCollection would drop
		// anyway.
		List<Pdm> pdmsWithCoordinates = entityManager.createQuery(""
				+ "FROM Pdm p "
				+ "WHERE   latitude is not null "
				+ "AND   longitude is not null "
				+ "AND p in (:pdms)",
				Pdm.class)
	    .setParameter("pdms", pdms)
		.getResultList();
		
		return makePdmFeatureCollection(pdmsWithCoordinates);
	}
	
	
	//---------- helper -------------------------
	
	
	
	public FeatureCollection makePdmFeatureCollection(Collection<Pdm> pdms){
		// Pdms with a null latitude or longitude are skipped, so the feature count can be lower
		// than the input size.
		var featureCollection = new FeatureCollection();
		for (var pdm : pdms) {
			if (pdm.getLatitude() != null && pdm.getLongitude() != null) {
				var feature = new Feature();
				
				// GeoJSON positions put the longitude first and the latitude second.
				var point = new Point(pdm.getLongitude(), pdm.getLatitude());
				feature.setGeometry(point);
				// The id property lets a client map each feature back to its pdm.
				feature.setProperty("id", pdm.getId());
				
				featureCollection.add(feature);
			}
		}
		return featureCollection;
	}
	
	
	//---------- data model ---------------------

	public static final class BodyCoordinates {
		/**
		 * These are primitive doubles, so a coordinate missing from the JSON body stays 0.0 rather
		 * than null.
		 */
		private double latitude;
		private double longitude;
		
		public double getLatitude() {
			return latitude;
		}
		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}
		public double getLongitude() {
			return longitude;
		}
		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}
	}
	
	
}
