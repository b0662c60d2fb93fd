/*
 * REST endpoints for one zone's ID card bonus: list, read, create or update and delete bonus
 * types, and replace a type's rules from an uploaded Excel sheet. Each request first loads the
 * zone through the secure loader, and then checks that any type it touches belongs to that zone.
 * Errors from zone loading and from Excel processing are turned into HTTP replies by the two
 * exception handlers. The methods hand all data work to the bonus service, and write audit lines
 * naming the user for destructive uploads.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcon.ui.services.I18nService;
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
import org.springframework.http.HttpStatus;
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
class BonIdController {

	private static final Logger logger = LoggerFactory.getLogger(BonIdController.class);
	/**
	 * A fixed logger name used for audit lines that record which user deleted or inserted rules.
	 */
	private static final Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

	private I18nService i18n;
	private BonIdService bonusService;
	private SecureEntityLoaderService entityLoader;
	private ExcelProcessingUtilsService excelProcessingUtilsService;

	public BonIdController(
			I18nService i18n,
			BonIdService bonusService,
			SecureEntityLoaderService entityLoader,
			ExcelProcessingUtilsService excelProcessingUtilsService) {
		this.i18n = i18n;
		this.bonusService = bonusService;
		this.entityLoader = entityLoader;
		this.excelProcessingUtilsService = excelProcessingUtilsService;
	}

	/**
	 * Zone loading fails with this exception, and this handler answers with its message and the
	 * HTTP status it carries.
	 */
	@ExceptionHandler(EntityNotAvailableException.class)
	public ResponseEntity<String> handleEntityLoadException(EntityNotAvailableException ex) {
		return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
	}

	/**
	 * The Excel service builds the error reply body as an upload result, so upload failures return
	 * the same reply type as a success.
	 */
	@ExceptionHandler(ExcelProcessingException.class)
	public ResponseEntity<ExcelUploadResult> handleExcelImportException(
			ExcelProcessingException exWrapper) {
		return excelProcessingUtilsService.handleExcelImportException(exWrapper);
	}

	@GetMapping("types")
	public List<BonIdTypeDtoUi> listTypes(@PathVariable("zonId") int zoneId) {
		Zone zone = entityLoader.loadZone(zoneId);
		return this.bonusService.listBonusTypes(zone);
	}

	/**
	 * A type from another zone is answered with 404, the same as a type that does not exist.
	 */
	@GetMapping("types/{typeId}")
	public BonIdTypeDtoUi getType(
			@PathVariable("zonId") int zoneId,
			@PathVariable("typeId") int typeId) {
		Zone zone = entityLoader.loadZone(zoneId);
		Optional<BonIdTypeEntity> cardTypeO = this.bonusService.findType(typeId);
		if (cardTypeO.isEmpty() || !Objects.equals(zone, cardTypeO.get().getZone())) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND);
		}
		return BonIdTypeDtoUi.fromEntity(cardTypeO.get());
	}

	/**
	 * The DTO goes to the service together with the zone, and the reply maps back whatever entity
	 * the service returns.
	 */
	@PutMapping("types")
	@Transactional
	public BonIdTypeDtoUi addType(@PathVariable("zonId") int zoneId,
			@RequestBody BonIdTypeDtoUi bonusCardType) {
		Zone zone = entityLoader.loadZone(zoneId);
		var bonusTypeEntity = this.bonusService.createOrUpdateBonusType(bonusCardType, zone);
		return BonIdTypeDtoUi.fromEntity(bonusTypeEntity);
	}

	/**
	 * The type is checked against the zone before it is deleted, so a foreign or unknown type id
	 * gives 403 and nothing is deleted.
	 */
	@DeleteMapping("types/{typeId}")
	@Transactional
	public void deleteType(@PathVariable("zonId") int zoneId,
			@PathVariable("typeId") int typeId) {
		Zone zone = entityLoader.loadZone(zoneId);
		BonIdTypeEntity cardType = loadAndverifyTypeBonus(typeId, zone);
		this.bonusService.deleteType(cardType);
	}

	/**
	 * Replaces all rules of one type with the rows of the uploaded workbook. Old rules are deleted
	 * first and the new ones imported afterwards, both inside this one transaction.
	 */
	@PostMapping(value = "rules/{typeId}", consumes = "multipart/form-data")
	@Transactional
	public ResponseEntity<ExcelUploadResult> idSetRules(
			@PathVariable("zonId") int zoneId,
			@PathVariable("typeId") int typeId,
			@RequestParam(value = "rules", required = true) MultipartFile file,
			KcUser user) {

		Zone zone = entityLoader.loadZone(zoneId);

		logger.info("Uploaded data for 'ID card' bonus");

		// An invalid upload is answered here, before the type is checked or any rule is deleted.
		var validationResult = excelProcessingUtilsService.validateEcxelUpload(file);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}

		BonIdTypeEntity cardType = loadAndverifyTypeBonus(typeId, zone);

		logger.debug("Installing id card bonus rules from '{}'.", file.getOriginalFilename());

		// The rules are deleted before the file is parsed, so a bad sheet found later leaves the
		// type empty unless the transaction rolls back.
		int nrOfDeletedRules = this.bonusService.cleanBonusType(cardType);
		if (actionLogger.isInfoEnabled()) {
			actionLogger.info("The {} has deleted ID card bonus '{}' ({} entries).",
					LoggerUtils.log(user), cardType.getName(), nrOfDeletedRules);
		}

		// Only the first sheet is read, and try-with-resources closes the workbook on success and
		// on failure.
		try (Workbook workbook = this.excelProcessingUtilsService.openWorkbookForStreaming(file)) {
			Sheet sheet = workbook.getSheetAt(0);
			int nrOfRules = this.bonusService.importExcelData(sheet, zone, cardType);

			if (actionLogger.isInfoEnabled()) {
				actionLogger.info("The {} has inserted {} ID card bonus rules into bonus '{}'.",
						LoggerUtils.log(user), nrOfRules, cardType.getName());
			}

			return new ResponseEntity<>(new ExcelUploadResult(nrOfRules,
					this.i18n.getLocalizedMessage("document.import.success")),
					HttpStatus.OK);
		} catch (ExcelImportException | IOException | PersistenceException e) {
			throw new ExcelProcessingException(e);
		}

	}

	/**
	 * Shared check for methods that change a type: an unknown id or a type of another zone gives
	 * 403 rather than 404.
	 */
	BonIdTypeEntity loadAndverifyTypeBonus(Integer typeId, Zone zone) {
		Optional<BonIdTypeEntity> cardTypeEntO = bonusService.findType(typeId);
		if (cardTypeEntO.isEmpty() || !zone.equals(cardTypeEntO.get().getZone())) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		}
		return cardTypeEntO.get();
	}

}
