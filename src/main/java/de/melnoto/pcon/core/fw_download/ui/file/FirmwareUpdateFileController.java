/*
 * Serves the REST endpoints under /api/pcon/ui/fw-update/files that list, upload, read, edit and
 * delete software descriptions, and that report device types and hardware models for the file UI.
 * Each lookup of a single description goes through loadSwDescription, which answers unknown ids
 * with 404 and applies the area access check before any read, edit or delete. Descriptions with a
 * null area are global: the listing includes them with or without an area filter, while uploading,
 * editing or deleting them also needs ROLE_ADMIN_SOFTWARE on top of the class-level role. File
 * content is handed to SoftwareDataProvider after the description row is saved, and user uploads
 * and edits are written to a separate audit logger.
 */
package de.melnoto.pcon.core.fw_download.ui.file;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.services.pdm_in.SoftwareDataProvider;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.model.download.DeviceType;
import de.melnoto.pcon.model.download.DownloadTarget;
import de.melnoto.pcon.model.download.SoftwareDescription;
import de.melnoto.pcon.repositories.PdmHwDevicesRepository;
import de.melnoto.pcon.repositories.fw_update.SoftwareDescriptionRepository;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcontrol.utils.DateTimeUtils;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(path = "/api/pcon/ui/fw-update/files")
@PreAuthorize("hasRole('ROLE_PCON_SOFTWARE_MANAGE')")
class FirmwareUpdateFileController {
	private static final Logger log = LoggerFactory.getLogger(FirmwareUpdateFileController.class);
	/**
	 * Upload and edit actions are written to this named logger rather than to the class logger.
	 */
	private static final Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

	private final SecureEntityLoaderService entityLoader;
	private final SoftwareDescriptionRepository softwareDescriptionRepo;
	private final SoftwareDataProvider swDataProvider;
	private final PdmHwDevicesRepository hwDeviceRepo;
	private final SecurityService securityService;

	public FirmwareUpdateFileController(SecureEntityLoaderService entityLoader,
					SoftwareDescriptionRepository softwareDescriptionRepo,
					SoftwareDataProvider swDataProvider,
					PdmHwDevicesRepository hwDeviceRepo,
					SecurityService securityService) {
		this.entityLoader = entityLoader;
		this.softwareDescriptionRepo = softwareDescriptionRepo;
		this.swDataProvider = swDataProvider;
		this.hwDeviceRepo = hwDeviceRepo;
		this.securityService = securityService;
	}


	@GetMapping
	@Transactional(readOnly = true)
	public ResponseEntity<List<UiSoftwareDescription>> getFiles(
						@RequestParam(name = "area", required = false) Integer areaId,
						@RequestParam(name = "deviceType", required = false) Integer deviceType,
						@RequestParam(name = "search", required = false) String search,
						@RequestParam(name = "hidden", defaultValue = "false") boolean hidden,
						@RequestParam(name = "page", defaultValue = "1") int pageNr,
						@RequestParam(name = "size", defaultValue = "10") int pageSize,
						KcUser user) {
		// The page parameter is 1-based: page=1 becomes index 0, and results are sorted newest
		// first by timeCreated. A page below 1 gives a negative index, which PageRequest rejects.
		PageRequest pageable = PageRequest.of(pageNr-1, pageSize, Sort.Direction.DESC, "timeCreated");
		// Create specification
		Specification<SoftwareDescription> spec = FirmwareDownloadSpecifications.isAreaNull();
		if (areaId != null) {
			Area area = entityLoader.loadArea(areaId);
			spec = spec.or(FirmwareDownloadSpecifications.hasArea(area));
		}
		if (hidden) {
			spec = spec.and(FirmwareDownloadSpecifications.isHidden());
		} else {
			spec = spec.and(FirmwareDownloadSpecifications.isVisible());
		}
		if (deviceType != null) {
			spec = spec.and(FirmwareDownloadSpecifications.isDeviceType(DeviceType.fromOrdinal(deviceType)));
		}
		if (StringUtils.isNotBlank(search)) {
			spec = spec.and(FirmwareDownloadSpecifications.containsText(search));
		}

		// Retrieve data
		Page<SoftwareDescription> dataPage = softwareDescriptionRepo.findAll(spec, pageable);
		// In-use status is fetched in one query for the whole page, then matched per item by set
		// membership.
		Set<SoftwareDescription> swInUse = softwareDescriptionRepo.findSoftwareInUse(dataPage.getContent());

		// One resolver is created per request and shared by all items of the page.
		KeycloakUserResolver userResolver = securityService.createUserResolver( );
		List<UiSoftwareDescription> uiData = dataPage.stream()
				.map(el -> new UiSoftwareDescription(el, user.timeZone(), swInUse.contains(el), userResolver))
				.toList();

		// Paging info travels in response headers; page-current echoes the requested 1-based
		// number.
		return ResponseEntity.status(HttpStatus.OK)
					.header("page-total", Integer.toString(dataPage.getTotalPages()))
					.header("page-current", Integer.toString(pageNr))
					.header("page-size", Integer.toString(pageSize))
					.body(uiData);
	}


	@PostMapping
	@PreAuthorize("hasRole('ROLE_PCON_SOFTWARE_MANAGE')")
	@ResponseStatus(HttpStatus.CREATED)
	@Transactional
	public ResponseEntity<Map<String,Object>> uploadNewFile (
					@RequestParam(name = "file") MultipartFile uiFile,
					@RequestParam(name = "area", required = false) Integer uiAreaId,
					@RequestParam(name = "device") int uiDeviceType,
					@RequestParam(name = "model") String uiDeviceModel,
					@RequestParam(name = "version", required = false) String uiVersion,
					@RequestParam(name = "name") String uiName,
					@RequestParam(name = "description") String uiDescription,
					KcUser user) throws IOException {
		DeviceType deviceType = DeviceType.fromOrdinal(uiDeviceType);

		Area area;
		// A missing area means a global file, which only software admins may upload; other users
		// get 403. This check runs before the empty-file check, so an unauthorised empty upload
		// yields 403, not 417.
		if (uiAreaId == null && user.hasRole(UserRole.ROLE_ADMIN_SOFTWARE)) {
			area = null;
		} else if (uiAreaId == null) {
			// a global file needs a software admin, as its edit does
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		} else {
			area = entityLoader.loadArea(uiAreaId);
		}

		// An empty upload is rejected with 417 before anything is persisted.
		if (uiFile.isEmpty()) {
			return ResponseEntity.status(HttpStatus.EXPECTATION_FAILED).body(Map.of("error", "File is empty"));
		}

		// Create and save SWDescription
		SoftwareDescription swd = new SoftwareDescription();
		swd.setName(uiName);
		swd.setNote(uiDescription);
		swd.setDeviceType(deviceType);
		swd.setFileName(uiFile.getOriginalFilename());
		swd.setModel(uiDeviceModel);
		swd.setArea(area);
		swd.setVersion(uiVersion);
		// New descriptions start visible and record the uploading user as their author.
		swd.setTimeCreated(DateTimeUtils.serverNowO());
		swd.setVisible(Boolean.TRUE);
		swd.setAuthor(securityService.getUserByKeycloakId(user.id()));
		// The row is saved before the content is processed, so the provider receives a persisted
		// description. The PDM5 branch deletes the row again when parsing returns null.
		softwareDescriptionRepo.save(swd);

		// PDM5 firmware is detected by a case-insensitive model prefix and config bundles by a
		// case-insensitive .pdms extension. Everything else is stored as raw bytes.
		if (DeviceType.PDM_FW.equals(deviceType) && Strings.CI.startsWith(uiDeviceModel, "PDM5")) {
			// special handling for PDM5 firmware files
			String versionInfo = swDataProvider.addPdm5FwSoftwareItems(swd, uiFile.getInputStream());
			if (versionInfo == null) {
				softwareDescriptionRepo.delete(swd);
				return ResponseEntity
						.status(HttpStatus.EXPECTATION_FAILED)
						.body(Map.of("error", "This is not valid PDM5 firmware file."));
			}

			// Initialize model and version field with PDM5 specifics
			swd.setModel("PDM5_" + versionInfo.substring(0, 2));
			swd.setVersion(versionInfo.substring(2));

		} else if (DeviceType.PDM_CONFIG.equals(deviceType) && Strings.CI.endsWith(uiFile.getOriginalFilename(), ".pdms")) {
			// special handling for PDM config bundles
			swDataProvider.addConfigBundle(swd, uiFile.getInputStream());

		} else {
			// default handling
			swDataProvider.addData(swd, uiFile.getBytes());
		}

		log.debug("File '{}' ({} kB) uploaded.", uiFile.getOriginalFilename(), uiFile.getSize()/1024);
		// The guard avoids building the user log text when audit logging is off.
		if (actionLogger.isInfoEnabled()) {
			actionLogger.info("User {} has uploaded file {} into area {}",
					LoggerUtils.log(user), uiFile.getOriginalFilename(), swd.getArea());
		}
		// The response carries the generated id of the saved description.
		return ResponseEntity.ok(Map.of("id", swd.getId()));
	}


	@GetMapping("{id}")
	@Transactional(readOnly = true)
	public UiSoftwareDescription getFileInfo(@PathVariable("id") int id,
					KcUser user) {
		SoftwareDescription swd = loadSwDescription(id);
		// also retrieve information, if file is in use somewhere
		Set<SoftwareDescription> swInUse = softwareDescriptionRepo.findSoftwareInUse(List.of(swd));
		return new UiSoftwareDescription(swd, user.timeZone(), swInUse.contains(swd), securityService.createUserResolver());
	}


	@DeleteMapping("{id}")
	@Transactional
	public void deleteFileInfo(@PathVariable("id") int id, HttpServletResponse response, KcUser user) {
		SoftwareDescription swd = loadSwDescription(id);
		// Global descriptions may be deleted only by software admins, as they alone create and edit them.
		if (swd.getArea() == null && !user.hasRole(UserRole.ROLE_ADMIN_SOFTWARE)) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		}
		// A description that the in-use query reports is kept, and the request is answered with
		// 423 Locked. Otherwise it is deleted, and orphan software items are removed afterwards in
		// the same transaction.
		boolean swInUse = softwareDescriptionRepo.findSoftwareInUse(List.of(swd)).contains(swd);

		if (!swInUse) {
			softwareDescriptionRepo.delete(swd);
			swDataProvider.removeOrphansSoftwareItems();
			response.setStatus(HttpStatus.OK.value());
		} else {
			log.error("Cannot delete SoftwareDescription #{} because it is used in download plan(s).", swd.getId());
			response.setStatus(HttpStatus.LOCKED.value());
		}
	}


	@PutMapping("{id}")
	@Transactional
	public UiSoftwareDescriptionEditable putFileInfo(@PathVariable("id") int id,
					@RequestBody UiSoftwareDescriptionEditable uiData,
					KcUser user) {
		// PUT and PATCH share one implementation and differ only in how a null name is handled.
		return patchFileInfoResource(id, uiData, false, user);
	}


	@PatchMapping("{id}")
	@Transactional
	public UiSoftwareDescriptionEditable patchFileInfo(@PathVariable("id") int id,
					@RequestBody UiSoftwareDescriptionEditable uiData,
					KcUser user) {
		return patchFileInfoResource(id, uiData, true, user);
	}


	private UiSoftwareDescriptionEditable patchFileInfoResource(int id,
					UiSoftwareDescriptionEditable props,
					boolean patch,
					KcUser user) {
		// The description is loaded inside the surrounding transaction, so the setters below are
		// persisted on commit without an explicit save.
		SoftwareDescription swd = loadSwDescription(id);
		boolean isSwAdmin = user.hasRole(UserRole.ROLE_ADMIN_SOFTWARE);
		if (swd.getArea() == null && !isSwAdmin) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		}

		// Snapshot of the editable fields before any change, used as the base for the audit diff.
		UiSoftwareDescriptionEditable diffBase = new UiSoftwareDescriptionEditable(swd);

		// With PUT the name is always overwritten, even with null. In both modes, version,
		// description and visibility change only when the request supplies them.
		if (!patch || props.getName() != null) {
			swd.setName(props.getName());
		}
		if (props.getVersion() != null) {
			swd.setVersion(props.getVersion());
		}
		if (props.getDescription() != null) {
			swd.setNote(props.getDescription());
		}
		if (props.getVisible() != null) {
			swd.setVisible(props.getVisible());
		}

		if (actionLogger.isInfoEnabled()) {
			String diff = LoggerUtils.makeObjectDiff(new UiSoftwareDescriptionEditable(swd), diffBase);
			// Nothing is logged when the diff between the old and new snapshot is blank.
			if (StringUtils.isNotBlank(diff)) {
				actionLogger.info("User {} has changed properties of Software description #{} {}",
						LoggerUtils.log(user), swd.getId(), diff);
			}
		}
		return new UiSoftwareDescriptionEditable(swd);
	}


	/**
	 * Returns a JSON array of all available device types in current user area scope.
	 *
	 * @param uiArea optional parameter to limit data to specific area
	 * @return list of DTOs with information about DeviceType usage counts
	 */
	@GetMapping("types")
	@Transactional(readOnly = true)
	public List<UiDeviceTypeWithCount> getDeviceTypesFromSoftware(@RequestParam(name = "area", required = false) Integer uiArea) {
		// Without an area parameter, null is passed on to the repository query.
		Area area = Optional.ofNullable(uiArea).map(entityLoader::loadArea).orElse(null);
		return softwareDescriptionRepo.findDeviceTypesWithCount(area).stream()
				.map(UiDeviceTypeWithCount::new)
				.toList();
	}


	/**
	 * Returns a JSON object with key being {@link DeviceType#ordinal()} and value being
	 * a set of PDM models found in hardware device groups for device type.
	 *
	 * @param uiArea optional parameter to limit data to specific area
	 * @return map, containing available device models for device types
	 */
	@GetMapping("pdmHwTree")
	@Transactional(readOnly = true)
	public Map<Integer, Set<String>> getDevicesFromPdms(@RequestParam(name = "area", required = false) Integer uiArea) {
		HashMap<Integer, Set<String>> result = new HashMap<>();
		// With an area, that area's device groups are queried; without one, the global query runs
		// instead.
		Optional.ofNullable(uiArea).map(entityLoader::loadArea)
				.map(hwDeviceRepo::findDeviceGroups)
				.orElseGet(hwDeviceRepo::findDeviceGroupsGlobal)
				.forEach(t ->{
					DownloadTarget downloadTarget = t.get("target", DownloadTarget.class);
					// Rows whose target has no device type are skipped. Models are grouped by the
					// device type ordinal and deduplicated by the set, so two rows with model X
					// for ordinal 2 give {2=[X]}.
					if (downloadTarget.deviceType() != null) {
						String model = t.get("model", String.class);
						Set<String> models = result.computeIfAbsent(downloadTarget.deviceType().ordinal(), (s) -> new HashSet<>());
						models.add(model);
					}
				});
		return result;
	}


	private SoftwareDescription loadSwDescription(int id) {
		// Unknown ids end as 404. Global descriptions skip the area check, and area-bound ones
		// pass through the entity loader's access check before being returned.
		SoftwareDescription swd = softwareDescriptionRepo.findById(id)
				.orElseThrow(() -> new EntityNotAvailableException(HttpStatus.NOT_FOUND));
		if (swd.getArea() == null) {
			// Software is in global scope, everyone can have it
			return swd;
		}
		// otherwise have to check for user permission
		entityLoader.checkAreaAccessForCurrentUser(swd.getArea());
		return swd;
	}
}
