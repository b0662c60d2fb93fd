/*
 * REST endpoints for one zone's BASIC_1 bonus: a usage summary, reading and updating its settings,
 * listing active and today's granted bonuses, and replacing its exceptions from an uploaded
 * spreadsheet. Each handler first resolves the zone through SecureEntityLoaderService, and the
 * local handler turns EntityNotAvailableException into an HTTP response. Settings and exceptions
 * belong to a BonBasic1ConfigEntity reached through BonBasic1Service. The write endpoints create
 * and save a default config when a zone has none, while the settings read only builds one in
 * memory.
 */
package de.melnoto.pcon.features.bonus.basic_1;

import de.melnoto.pcon.core.consts.AppConst;
import de.melnoto.pcon.core.gdpr.GdprService;
import de.melnoto.pcon.core.services.pdm_in.MessageParserHelper;
import de.melnoto.pcon.features.bonus.AppliedBonusKind;
import de.melnoto.pcon.features.bonus.AppliedBonusRepository;
import de.melnoto.pcon.features.bonus.basic.common.UiBonusProperties;
import de.melnoto.pcon.features.bonus.basic.common.UiGivenBonus;
import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelImportException;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelProcessingException;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelProcessingUtilsService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelUploadResult;
import de.melnoto.pcontrol.utils.DateTimeUtils;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Tuple;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every mapping sits under the zone path, where {id} is the zone id, and the whole class requires
 * ROLE_PCON_BONUS_MANAGE.
 */
@RestController
@RequestMapping(path = "/api/pcon/ui/zones/{id}/bonus/lpn/basic1")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class BonBasic1Controller {

	private static final Logger logger =
			LoggerFactory.getLogger(BonBasic1Controller.class);
	/**
	 * Logger category for audit records of user actions; the isInfoEnabled checks skip building
	 * messages when it is off.
	 */
	private static final Logger actionLogger =
			LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

	/**
	 * Used only to detach imported exceptions.
	 */
	@PersistenceContext
	EntityManager entityManager;

	@Autowired
	private SecureEntityLoaderService entityLoader;

	@Autowired
	private ExcelProcessingUtilsService excelProcessingUtilsService;

	@Autowired
	private SecurityService securityService;

	@Autowired
	private BonBasic1Service bonusService;

	@Autowired
	private I18nService i18n;

	@Autowired
	private AppliedBonusRepository appliedBonusRepo;

	@Autowired
	private GdprService gdprService;

	/**
	 * Turns a failed zone lookup into a response carrying the exception's own message and HTTP
	 * status.
	 */
	@ExceptionHandler(EntityNotAvailableException.class)
	public ResponseEntity<String> handleEntityLoadException(EntityNotAvailableException ex) {
		return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
	}

	/**
	 * Catches the wrapper thrown by the upload endpoint and lets the shared Excel service build
	 * the error result.
	 */
	@ExceptionHandler(ExcelProcessingException.class)
	public ResponseEntity<ExcelUploadResult> handleExcelImportException(
			ExcelProcessingException exWrapper
	) {
		return excelProcessingUtilsService.handleExcelImportException(exWrapper);
	}

	/**
	 * Returns today's issued count, total time and exception-rule count; with no config it returns
	 * a fresh BonUiLcnStatistic holding its defaults.
	 */
	@GetMapping("info")
	@Transactional(readOnly = true)
	public BonUiLcnStatistic lncGetInfo(@PathVariable("id") int zoneId) {
		Zone zone = entityLoader.loadZone(zoneId);
		return bonusService.findConfigByZone(zone)
				.map(bonus -> {
					BonUiLcnStatistic props = new BonUiLcnStatistic();
					// Midnight of today in the user's time zone, e.g. 15:30 local becomes 00:00
					// local, so "today" follows the user and not the server.
					OffsetDateTime startOfDay = ZonedDateTime.now(i18n.userTimeZoneId())
							.truncatedTo(ChronoUnit.DAYS)
							.toOffsetDateTime();
					Tuple bonusStat = appliedBonusRepo.sumarizeUsedBonuses(
							AppliedBonusKind.BASIC_1, startOfDay, zone
					);
					props.setIssued(bonusStat.get("cnt", Long.class).intValue());
					props.setTime(bonusStat.get("dur", Long.class).intValue());
					props.setRules(bonusService.countExceptionInBonus(bonus));
					return props;
				})
				.orElseGet(BonUiLcnStatistic::new);
	}

	/**
	 * A zone without a config gets a default one that is built and returned without being saved,
	 * keeping this read-only transaction free of writes.
	 */
	@GetMapping("properties")
	@Transactional(readOnly = true)
	public UiBonusProperties lncGetProperties(@PathVariable("id") int zoneId) {
		Zone zone = entityLoader.loadZone(zoneId);
		BonBasic1ConfigEntity bonus = bonusService.findConfigByZone(zone)
				.orElseGet(() -> BonBasic1Service.createDefaultBonus(zone));
		return mkUiBonusPropertiesFrom(bonus);
	}

	/**
	 * The search window starts COMMON_SENSE_HISTORY_DEPTH ago, and the reference time passed with
	 * it lies 10 minutes before the server's current time.
	 */
	@GetMapping("usage/active")
	@Transactional(readOnly = true)
	public Collection<UiGivenBonus> lncGetUsageActive(@PathVariable("id") int zoneId) {
		Zone zone = entityLoader.loadZone(zoneId);
		ZoneId userTimeZone = i18n.userTimeZoneId();
		OffsetDateTime searchStart = OffsetDateTime.now().minus(AppConst.COMMON_SENSE_HISTORY_DEPTH);
		OffsetDateTime nowWithTolerance = DateTimeUtils.serverNowO().minusMinutes(10);
		// Read once so every row is built the same way; when true, UiGivenBonus stores an empty
		// string instead of the plate.
		boolean isLpnProtected = gdprService.isLpnProtected();
		return appliedBonusRepo.findActiveByKindAndAreaAfter(
				AppliedBonusKind.BASIC_1, searchStart, nowWithTolerance, zone)
				.stream().map(ab -> new UiGivenBonus(ab, userTimeZone, isLpnProtected))
				.toList();
	}

	@GetMapping("usage/today")
	@Transactional(readOnly = true)
	public Collection<UiGivenBonus> lncGetUsageToday(@PathVariable("id") int zoneId) {
		Zone zone = entityLoader.loadZone(zoneId);
		ZoneId userTimeZone = i18n.userTimeZoneId();
		// Same local midnight as in lncGetInfo, expressed at UTC: midnight at +02:00 becomes 22:00
		// of the previous day at offset zero, the same instant.
		OffsetDateTime startOfDay = ZonedDateTime.now(userTimeZone)
				.truncatedTo(ChronoUnit.DAYS)
				.withZoneSameInstant(ZoneOffset.UTC)
				.toOffsetDateTime();
		boolean isLpnProtected = gdprService.isLpnProtected();
		return appliedBonusRepo.findAllByKindAndAreaAfter(AppliedBonusKind.BASIC_1, startOfDay, zone)
				.stream()
				.map(ab -> new UiGivenBonus(ab, userTimeZone, isLpnProtected))
				.toList();
	}

	/**
	 * A missing config is first created with defaults and saved, so there is an entity to change;
	 * the response reflects the values after the update.
	 */
	@PostMapping("properties")
	@Transactional
	public UiBonusProperties lncSetProperties(@PathVariable("id") int zoneId, @RequestBody UiBonusProperties props) {
		Zone zone = entityLoader.loadZone(zoneId);
		BonBasic1ConfigEntity bonus = bonusService.findConfigByZone(zone)
				.orElseGet(() -> bonusService.saveConfig(
						BonBasic1Service.createDefaultBonus(zone))
				);
		// Snapshot taken before the setters run, so the audit diff compares the new values with
		// the old ones.
		UiBonusProperties propsBase = mkUiBonusPropertiesFrom(bonus);

		bonus.setEnabled(props.enabled());
		bonus.setEmitCount(props.count());
		bonus.setRenewAt(props.resetPattern());
		bonus.setDuration(Duration.ofMinutes(props.time().intValue()));

		// No explicit save follows; the changes rely on the entity being managed within this
		// transaction and are written at commit.
		if (actionLogger.isInfoEnabled()) {
			String logDiff = LoggerUtils.makeObjectDiff(props, propsBase);
			// Only a non-empty diff is logged, so posting unchanged values leaves no audit entry.
			if (StringUtils.isNotEmpty(logDiff) && actionLogger.isInfoEnabled()) {
				actionLogger.info(LoggerUtils.formatObjectDiff(securityService.currentUser(),
						"LPN bonus of " + LoggerUtils.log(zone), logDiff));
			}
		}

		return mkUiBonusPropertiesFrom(bonus);
	}

	/**
	 * Replaces all exceptions of the zone's config with the rows of the uploaded workbook and
	 * reports how many were inserted.
	 */
	@PostMapping("exceptions")
	@Transactional
	public ResponseEntity<ExcelUploadResult> lncSetEcxeptions(@PathVariable("id") int zoneId, @RequestParam("rules") MultipartFile file) {
		// validating input
		Zone zone = entityLoader.loadZone(zoneId);
		logger.info("Uploading data for 'LPN basic' bonus");
		// A present result is a ready error response for an invalid upload, returned before
		// anything is deleted.
		Optional<ResponseEntity<ExcelUploadResult>> validationResult = excelProcessingUtilsService.validateEcxelUpload(file);
		if (validationResult.isPresent()) {
			return validationResult.get();
		}
		// prepare data
		BonBasic1ConfigEntity bonus = bonusService.findConfigByZone(zone).orElseGet(() -> bonusService.saveConfig(BonBasic1Service.createDefaultBonus(zone)));
		// perform import
		KcUser currentUser = securityService.currentUser();
		// Old exceptions are deleted before the import. ExcelProcessingException is unchecked, so
		// the rethrow below rolls back the transaction, and a failing row also restores the
		// deleted exceptions.
		try {
			long nrOfDeletedEntries = bonusService.deleteExceptions(bonus);
			logger.debug("Deleted {} tariff exceptions.", nrOfDeletedEntries);
			if (actionLogger.isInfoEnabled()) {
				actionLogger.info("The {} has deleted {} tariff bonus exceptions.",
						LoggerUtils.log(currentUser), nrOfDeletedEntries);
			}
			int numberOfInsertedExceptions;
			// try-with-resources closes the workbook before the response is built, and also when a
			// row fails.
			try (Workbook workbook = excelProcessingUtilsService.openWorkbookForStreaming(file)) {
				numberOfInsertedExceptions = importLcnBonusExceptionsExcel(workbook, bonus);
			}
			if (actionLogger.isInfoEnabled()) {
				actionLogger.info("The {} has inserted {} tariff bonus exceptions.",
						LoggerUtils.log(currentUser), numberOfInsertedExceptions);
			}
			return new ResponseEntity<>(
					new ExcelUploadResult(numberOfInsertedExceptions, i18n.getLocalizedMessage("document.import.sucess")),
					HttpStatus.OK
			);
		} catch (Exception e) {
			throw new ExcelProcessingException(e);
		}
	}

	/**
	 * Reads the first sheet row by row and saves one exception per data row, with the plate from
	 * column A and the duration from column B; returns the number saved.
	 */
	private int importLcnBonusExceptionsExcel(Workbook workbook,
			BonBasic1ConfigEntity bonus)
			throws ExcelImportException {
		// rowNum and colNum hold the last position reached, so ExcelImportException reports a
		// failure at zero-based POI indices.
		int rowNum = 0;
		int colNum = 0;
		int ruleCount = 0;
		try {
			Sheet sheet = workbook.getSheetAt(0);
			Iterator<Row> rowIterator = sheet.rowIterator();
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				rowNum = row.getRowNum();
				// getLastCellNum is one past the last cell index, or -1 for a row without cells,
				// so a value below two means column B is absent; the warning shows the one-based
				// row.
				if (row.getLastCellNum() < 2) {
					logger.warn("The row {} is skipped because it doesn't contain data.", rowNum + 1);
					continue;
				}
				BonBasic1ExceptionEntity bonException = new BonBasic1ExceptionEntity();
				bonException.setBonus(bonus);
				colNum = 0; // LPN
				// A missing cell yields null here, and the resulting exception is reported at this
				// row and column.
				Cell cell = row.getCell(colNum);

				//noinspection EnhancedSwitchMigration
				String lpn;
				switch (cell.getCellType()) {
				case STRING:
					lpn = cell.getStringCellValue();
					break;
				case NUMERIC:
					double num = cell.getNumericCellValue();
					// check if it is a whole number
					if (num == (int) num) {
						lpn = Integer.toString((int) num); // as whole number
					} else {
						throw new IllegalStateException("Invalid LPN: '" + num + "'");
					}
					break;
				default:
					throw new IllegalStateException("Unsupported cell type " + cell.getCellType());
				}
				if (StringUtils.isEmpty(lpn)) {
					throw new IllegalStateException("The cell is empty");
				}
				lpn = MessageParserHelper.parseLcn(lpn);
				bonException.setLpn(lpn);
				colNum++;
				cell = row.getCell(colNum); // duration
				// Column B holds days as a spreadsheet fraction, rounded to whole minutes: 0.5
				// gives 720 minutes and 0.25 gives 360.
				double durationInDays = cell.getNumericCellValue();
				Duration bonusTime = Duration.ofMinutes(Math.round(durationInDays * 24 * 60));
				bonException.setDuration(bonusTime);
				bonException = bonusService.saveException(bonException);
				// Detaching each saved row keeps the persistence context from growing with every
				// imported row.
				entityManager.detach(bonException);
				ruleCount++;
			}
			return ruleCount;
		} catch (Exception e) {
			// in this context always throws
			throw new ExcelImportException(rowNum, colNum, e);
		}
	}

	/**
	 * Static mapper shared by the GET and POST handlers; the stored duration is reported as whole
	 * minutes cast to int.
	 */
	public static UiBonusProperties mkUiBonusPropertiesFrom(BonBasic1ConfigEntity bonus) {
		return new UiBonusProperties(
				bonus.isEnabled(),
				(int) bonus.getDuration().toMinutes(),
				bonus.getEmitCount(),
				bonus.getRenewAt());
	}
}
