/*
 * Serves REST endpoints, scoped to one zone and limited to the bonus-manage role, that manage ID
 * card bonus types and replace a type's card rules from an uploaded Excel file. Each handler first
 * loads the zone through the entity loader. It then checks that any referenced type belongs to
 * that zone before calling the service. Rule upload validates the file, deletes all existing rules
 * of the type, then reads the first sheet into new rules within the same transaction. The two
 * exception handlers turn load failures and Excel processing failures into responses.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcon.ui.services.SecurityService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelImportException;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelProcessingException;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelProcessingUtilsService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelUploadResult;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.PersistenceException;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(path = "/api/pcon/ui/zones/{zonId}/bonus/id/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class BonCardIdController {
	private static final Logger logger = LoggerFactory.getLogger(BonCardIdController.class);
	/**
	 * Separate logger category for audit entries that record which user deleted or inserted rules
	 * and how many.
	 */
	private static final Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

	@Autowired
	private SecurityService securityService;
	@Autowired
	private I18nService i18n;
	@Autowired
	private BonCardIdService bonusService;
	@Autowired
	private SecureEntityLoaderService entityLoader;
	@Autowired
	private ExcelProcessingUtilsService excelProcessingUtilsService;

	/**
	 * A failed zone or entity load is answered with the exception's own message and HTTP status.
	 */
	@ExceptionHandler(EntityNotAvailableException.class)
	public ResponseEntity<String>handleEntityLoadException(EntityNotAvailableException ex) {
		return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
	}
	/**
	 * Rest Service exception handler
	 *
	 * @param exWrapper
	 *          exception wrapper
	 * @return return error type and message as body
	 *
	 */
	@ExceptionHandler(ExcelProcessingException.class)
	public ResponseEntity<ExcelUploadResult> handleExcelImportException(ExcelProcessingException exWrapper) {
		// The response body and status are built entirely by the shared Excel utility service.
		return excelProcessingUtilsService.handleExcelImportException(exWrapper);
	}


	/**
	 * Returns every type of the zone as DTOs; a zone without types gives an empty list.
	 */
	@GetMapping("types")
	public List<BonCardIdTypeDto> listTypes(@PathVariable("zonId")
			int zoneId) {
		// Require data
		Zone zone = entityLoader.loadZone(zoneId);

		// Process
		return bonusService.listBonusTypes(zone);
	}

	@GetMapping("types/{typeId}")
	public BonCardIdTypeDto getType(@PathVariable("zonId")
			int zoneId,
			@PathVariable("typeId")
			int typeId) {
		// Require data
		Zone zone = entityLoader.loadZone(zoneId);

		// Process
		Optional<BonCardIdTypeEntity> cardTypeO = bonusService.findType(typeId);
		// A type that belongs to another zone yields 404 exactly as an unknown id does.
		if (!cardTypeO.isEmpty() && Objects.equals(zone, cardTypeO.get().getZone())) {
			return BonCardIdTypeDto.fromEntity(cardTypeO.get());
		} else {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND);
		}
	}

	/**
	 * PUT both updates and creates. A non-null id updates that type, and a null id creates a new
	 * one. Keys must be unique within the zone, and a clash gives 409.
	 */
	@PutMapping("types")
	@Transactional
	public BonCardIdTypeDto addType(@PathVariable("zonId")
			int zoneId,
			@RequestBody
			BonCardIdTypeDto userCardType) {
		// Require data
		Zone zone = entityLoader.loadZone(zoneId);

		BonCardIdTypeEntity cardTypeEnt;
		// Does the type already exist?
		if (userCardType.getId() != null) {
			// An unknown id, or a type from another zone, gives 403 here, unlike getType, which
			// gives 404.
			Optional<BonCardIdTypeEntity> cardTypeEntO = bonusService.findType(userCardType.getId());
			if (cardTypeEntO.isEmpty() || !zone.equals(cardTypeEntO.get().getZone())) {
				// Does not exist or does not belong to same zone
				throw new ResponseStatusException(HttpStatus.FORBIDDEN);
			} else {
				// The loaded entity is managed within this transaction, so the setters below are
				// written at commit without an explicit save. The key lookup only runs when the
				// key changes. Renaming "A" to "B" gives 409 if another type in the zone already
				// has "B", while keeping "A" cannot conflict with the type itself.
				cardTypeEnt = cardTypeEntO.get();
				// Changing of key is allowed, but should use the same rules as for new
				// entity
				if (!Objects.equals(cardTypeEnt.getKey(), userCardType.getKey()) && bonusService.findType(zone, userCardType.getKey()).isPresent()) {
					// Key already in use
					throw new ResponseStatusException(HttpStatus.CONFLICT);
				}
				// Update fields
				cardTypeEnt.setKey(userCardType.getKey());
				// The mode is left as stored on update; only the key and description come from the
				// request.
				cardTypeEnt.setDescription(userCardType.getDescription());

				return BonCardIdTypeDto.fromEntity(cardTypeEnt);
			}
		}

		// Check if key is already in use in same zone
		if (bonusService.findType(zone, userCardType.getKey()).isPresent()) {
			// A new type whose key already exists in this zone is rejected with 409 before
			// anything is saved.
			throw new ResponseStatusException(HttpStatus.CONFLICT);
		}

		// Process
		cardTypeEnt = bonusService.createBonusType(userCardType, zone);

		return BonCardIdTypeDto.fromEntity(cardTypeEnt);
	}

	@DeleteMapping("types/{typeId}")
	@Transactional
	public void deleteType(@PathVariable("zonId")
			int zoneId,
			@PathVariable("typeId")
			int typeId) {
		// Require data
		Zone zone = entityLoader.loadZone(zoneId);
		// A missing type or one from another zone gives 403 before any delete happens.
		BonCardIdTypeEntity cardType = loadAndverifyTypeBonus(typeId, zone);

		// Process
		bonusService.deleteType(cardType);
	}

	@PostMapping(
			value = "rules/{typeId}",
			consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	@Transactional
	public ResponseEntity<ExcelUploadResult> idSetRules(@PathVariable("zonId")
			int zoneId,
			@PathVariable("typeId")
			int typeId,
			@RequestParam("rules")
			MultipartFile file) {
		// Require data
		Zone zone = entityLoader.loadZone(zoneId);
		logger.info("Uploaded data for 'ID card' bonus");

		// A failed file validation returns its response early, before the type check and before
		// any rule is deleted.
		Optional<ResponseEntity<ExcelUploadResult>> validationResult = excelProcessingUtilsService.validateEcxelUpload(
				file);

		// Has something failed?
		if (validationResult.isPresent()) {
			return validationResult.get();
		}

		// Because validation comes first, an invalid file sent for a foreign type gets the
		// validation response rather than 403.
		BonCardIdTypeEntity cardType = loadAndverifyTypeBonus(typeId, zone);
		User currentUser = securityService.getCurrentUser();


		logger.debug("Installing id card bonus rules from '{}'.", file.getOriginalFilename());

		// Delete existing data
		int nrOfDeletedRules = bonusService.cleanBonusType(cardType);
		// Every existing rule of the type is removed before the import, so an upload replaces the
		// rule set rather than extending it.
		if (actionLogger.isInfoEnabled()) {
			actionLogger.info("The {} has deleted ID card bonus '{}' ({} entries).", LoggerUtils.log(currentUser), cardType.getKey(), nrOfDeletedRules);
		}

		// Try-with-resources closes the workbook on every path. Only the first sheet is read.
		try (Workbook workbook = excelProcessingUtilsService.openWorkbookForStreaming(file)) {
			Sheet sheet = workbook.getSheetAt(0);
			// The returned count covers only rows that have data; the service skips rows that are
			// blank or have fewer than two cells.
			int nrOfRules = bonusService.importExcelData(sheet, zone, cardType);
			if (actionLogger.isInfoEnabled()) {
				actionLogger.info("The {} has inserted {} ID card bonus rules into bonus '{}'.", LoggerUtils
						.log(currentUser), nrOfRules, cardType.getKey());
			}
			return new ResponseEntity<>(new ExcelUploadResult(nrOfRules, i18n.getLocalizedMessage(
					"document.import.sucess")), HttpStatus.OK);
		} catch (ExcelImportException | IOException | PersistenceException e) {
			// Import, I/O and persistence failures are wrapped and rendered by
			// handleExcelImportException. The wrapper is unchecked, so the transaction rolls back,
			// and that also undoes the deletion above.
			throw new ExcelProcessingException(e);
		}
	}

	/**
	 * Loads and tests id card bonus
	 *
	 * @param typeId
	 *          of id card bonus
	 * @param zone
	 *          to load bonus from
	 * @return loaded bonus
	 */
	BonCardIdTypeEntity loadAndverifyTypeBonus(Integer typeId, Zone zone) {
		// Shared ownership check used by delete and upload. Both a missing id and a type from
		// another zone give 403.
		Optional<BonCardIdTypeEntity> cardTypeEntO = bonusService.findType(typeId);
		if (cardTypeEntO.isEmpty() || !zone.equals(cardTypeEntO.get().getZone())) {
			// Does not exist or does not belong to same zone
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		}
		return cardTypeEntO.get();
	}
}
