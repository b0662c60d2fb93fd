package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.core.services.pdm_in.MessageParserHelper;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelImportException;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelProcessingException;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelProcessingUtilsService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelUploadResult;
import de.melnoto.pcontrol.utils.DateTimeUtils;
import de.melnoto.pcontrol.utils.ExcelExportHelper;
import de.melnoto.pcontrol.utils.ExcelOutputStream;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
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

/**
 * Every endpoint needs the bonus-manage role and loads its zone through the secure entity loader
 * before touching rules or configuration.
 */
@RestController
@RequestMapping(value = "/api/pcon/ui/zones/{zoneId}/bonus/lpn/mt2")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class BonMt2Controller {

    private static final Logger logger = LoggerFactory.getLogger(BonMt2Controller.class);

    /**
     * Audit channel for user actions, kept apart from the technical log of this class.
     */
    private static final Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

    /**
     * Rows collected before one multi-value upsert. This bounds memory while the workbook is
     * streamed, whatever the file size.
     */
    private static final int IMPORT_BATCH_SIZE = 1000;

    /**
     * Used only to detach exported rules so the persistence context does not keep every streamed
     * row.
     */
    @PersistenceContext
    private EntityManager entityManager;

    private final I18nService i18n;
    private final ExcelProcessingUtilsService excelProcessingUtilsService;
    private final SecureEntityLoaderService entityLoader;
    private final BonMt2Service mt2Service;
    private final BonMt2RuleRepository mt2Repo;
    private final BonMt2ConfigRepository mt2ConfigRepo;

    /**
     * Constructor.
     *
     * @param entityManager Used to detach entities.
     * @param i18n Used for localized messages.
     * @param excelProcessingUtilsService Used for upload of rules.
     * @param entityLoader Secure entity loader service.
     * @param mt2Service Service for actual bonus tasks.
     * @param mt2Repo Repository of LPN multi tariff 2 rules.
     * @param mt2ConfigRepo Repository of zone's configuration.
     */
    BonMt2Controller(EntityManager entityManager, I18nService i18n,
            ExcelProcessingUtilsService excelProcessingUtilsService, SecureEntityLoaderService entityLoader,
            BonMt2Service mt2Service, BonMt2RuleRepository mt2Repo, BonMt2ConfigRepository mt2ConfigRepo) {

        this.entityManager = entityManager;
        this.i18n = i18n;
        this.excelProcessingUtilsService = excelProcessingUtilsService;
        this.entityLoader = entityLoader;
        this.mt2Service = mt2Service;
        this.mt2Repo = mt2Repo;
        this.mt2ConfigRepo = mt2ConfigRepo;
    }

    // exception handling -----------------------------------------------------

    /**
     * Handles request exception caused by load of non-existing entity.
     *
     * @param ex Exception with info about the entity.
     * @return HTTP response containing error message.
     */
    @ExceptionHandler(EntityNotAvailableException.class)
    public ResponseEntity<String> handleEntityLoadException(EntityNotAvailableException ex) {
        // The HTTP status comes from the exception, so a missing zone and a forbidden zone can
        // answer differently.
        return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
    }

    /**
     * Handles Excel import errors.
     *
     * @param exWrapper Exception occurred during Excel data import.
     * @return Error message.
     * @see ExcelProcessingUtilsService#handleExcelImportException(ExcelProcessingException)
     */
    @ExceptionHandler({
            ExcelProcessingException.class
    })
    public ResponseEntity<ExcelUploadResult> handleExcelImportException(ExcelProcessingException exWrapper) {
        return excelProcessingUtilsService.handleExcelImportException(exWrapper);
    }

    // endpoints --------------------------------------------------------------

    /**
     * Loads zone's bonus properties.
     *
     * @param zoneId ID of the zone whose config should be loaded.
     * @return Bonus properties for a {@link de.melnoto.pcon.model.zone.Zone}.
     */
    @GetMapping
    public BonMt2ConfigDao getBonusProperties(@PathVariable int zoneId) {
        Zone zone = this.entityLoader.loadZone(zoneId);
        // A zone without a stored configuration reports the default rather than an error.
        return this.mt2Service.getZoneConfig(zone)
                .map(BonMt2ConfigDao::new)
                .orElseGet(BonMt2ConfigDao::createDefault);
    }

    /**
     * Sets zone's bonus properties.
     *
     * @param zoneId ID of the zone whose config should be saved.
     * @param body Bonus properties to be set.
     */
    @Transactional
    @PostMapping
    public void setBonusProperties(@PathVariable int zoneId, @RequestBody BonMt2ConfigDao body) {
        Zone zone = this.entityLoader.loadZone(zoneId);
        // The configuration shares the zone's key, so the zone ID is also the configuration ID. A
        // new entity gets its ID from the zone on save.
        var config =  this.mt2ConfigRepo.findById(zone.getId()).orElseGet(() -> {
            var ent = new BonMt2ConfigEntity();
            ent.setZone(zone);
            return ent;
        });
        config.setUsagePerDay(body.maxUsagePerDay());
        this.mt2ConfigRepo.save(config);
    }

    /**
     * Uploads rules in batches in streaming mode to save memory.
     *
     * @param zoneId ID of the zone for which to set rules.
     * @param file   Excel file to upload.
     * @param user   Holds information about the user and their time zone.
     * @return Information about the number of the new rules and the success of the operation.
     */
    @PostMapping(value = "rules", consumes = "multipart/form-data")
    @Transactional
    public ResponseEntity<ExcelUploadResult> setRules(@PathVariable int zoneId,
            @RequestParam("rules") MultipartFile file, KcUser user) {

        Zone zone = this.entityLoader.loadZone(zoneId);

        logger.info("Uploading data for 'LPN multi-tariff-2' bonus");

        // validate the file
        Optional<ResponseEntity<ExcelUploadResult>> validationResult = excelProcessingUtilsService.validateEcxelUpload(
                file);
        // An upload that fails validation is answered right away, and the workbook is never
        // opened.
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        ZoneId userTimeZone = user.timeZone();
        int ruleCounter = 0;

        // All errors inside this block, including row errors, end up at the catch below and are
        // wrapped for handleExcelImportException.
        try (Workbook workbook = excelProcessingUtilsService.openWorkbookForStreaming(file)) {
            logger.info("Importing LPN multi-tariff-2 rules ...");

            ArrayList<BonMt2Service.ImportRule> rulesBatch = new ArrayList<>(IMPORT_BATCH_SIZE);

            // Every sheet is imported and no header row is skipped. A row with text in a date
            // column is rejected as a date error.
            for (Sheet sheet : workbook) {

                for (Row r : sheet) {
                    // column: LPN
                    Cell cellLpn = r.getCell(0);
                    // The plate must be a text cell; a plate typed as a plain number is rejected.
                    if (cellLpn == null || !CellType.STRING.equals(cellLpn.getCellType())) {
                        throw new ExcelImportException(sheet.getSheetName(), r.getRowNum(), 0,
                                i18n.getLocalizedMessage("document.import.excel.error.cell.lpnMustBeText"));
                    }
                    // Normalised with the same parser as setRule and lpnInfo, so imported plates
                    // match later lookups.
                    String valLpn = MessageParserHelper.parseLcn(cellLpn.getStringCellValue());

                    // column: ValidFrom
                    Cell cellValidFrom = r.getCell(1);
                    if (cellValidFrom == null || !CellType.NUMERIC.equals(cellValidFrom.getCellType())) {
                        throw new ExcelImportException(sheet.getSheetName(), r.getRowNum(), 1,
                                i18n.getLocalizedMessage("document.import.excel.error.cell.date"));
                    }
                    // The sheet date is read in the user's time zone and cut to the start of that
                    // local day, so 14:30 becomes 00:00 of the same day.
                    final OffsetDateTime valValidFrom = cellValidFrom.getLocalDateTimeCellValue().atZone(userTimeZone)
                            .toOffsetDateTime()
                            .truncatedTo(ChronoUnit.DAYS);

                    // column: ValidTo
                    Cell cellValidTo = r.getCell(2);
                    if (cellValidTo == null || !CellType.NUMERIC.equals(cellValidTo.getCellType())) {
                        throw new ExcelImportException(sheet.getSheetName(), r.getRowNum(), 2,
                                i18n.getLocalizedMessage("document.import.excel.error.cell.date"));
                    }
                    // Necessary to add one day to be able to mark ticket valid on the end
                    final OffsetDateTime valValidTo = cellValidTo.getLocalDateTimeCellValue().atZone(userTimeZone)
                            .toOffsetDateTime()
                            .truncatedTo(ChronoUnit.DAYS)
                            .plusDays(1L);

                    // column: Tariff
                    Cell cellTariffName = r.getCell(3);
                    // The tariff name is stored as written; it is not checked against existing
                    // tariffs here.
                    if (cellTariffName == null || !CellType.STRING.equals(cellTariffName.getCellType())) {
                        throw new ExcelImportException(sheet.getSheetName(), r.getRowNum(), 3,
                                i18n.getLocalizedMessage("document.import.excel.error.cell.tariffMustBeText"));
                    }
                    String valTariffName = cellTariffName.getStringCellValue();

                    // column Expiry Days.
                    Cell cellExpiryTolerance = r.getCell(4);
                    if (cellExpiryTolerance == null || !CellType.NUMERIC.equals(cellExpiryTolerance.getCellType())) {
                        throw new ExcelImportException(sheet.getSheetName(), r.getRowNum(), 4,
                                i18n.getLocalizedMessage("document.import.excel.error.cell.numeric"));
                    }
                    // Rounded to whole days: 2.4 becomes 2 and 2.5 becomes 3.
                    Integer valExpiryTolerance = (int) Math.round(cellExpiryTolerance.getNumericCellValue());

                    rulesBatch.add(new BonMt2Service.ImportRule(valLpn, valValidFrom, valValidTo, valTariffName,
                            valExpiryTolerance));

                    // Counts every row read, whether the upsert inserts it or updates an existing
                    // rule.
                    ++ruleCounter;

                    // The full batch is written and the list reused. For example, 2,500 rows give
                    // batches of 1,000 and 1,000 here, and 500 after the loop.
                    if (rulesBatch.size() >= IMPORT_BATCH_SIZE) {
                        mt2Service.upsertRulesWithMultiValuesSql(zone.getId(), rulesBatch);

                        logger.trace("Flushed LPN multi tariff 2 SQL batch with {} rows.", rulesBatch.size());
                        // Cleared only after logging, so the trace shows the batch size.
                        rulesBatch.clear();

                    }
                }
            }

            // Writes the remainder. An empty workbook writes nothing and reports 0 rules.
            if (!rulesBatch.isEmpty()) {
                mt2Service.upsertRulesWithMultiValuesSql(zone.getId(), rulesBatch);
                logger.trace("Flushed final LPN multi tariff 2 SQL batch with {} rows.", rulesBatch.size());

            }

            logger.info("Imported {} rules.", ruleCounter);
            if (actionLogger.isInfoEnabled()) {
                actionLogger.info("{} has inserted or updated {} 'LPN multi tariff 2 bonus' rules.",
                        StringUtils.capitalize(LoggerUtils.log(user)), ruleCounter);
            }

            return new ResponseEntity<>(
                    new ExcelUploadResult(ruleCounter, i18n.getLocalizedMessage("document.import.success")),
                    HttpStatus.OK);
        } catch (Exception ex) {
            // Wrapping routes every failure, including row validation errors, to
            // handleExcelImportException.
            throw new ExcelProcessingException(ex);
        }
    }

    /**
     * Deletes all previously existing rules for a zone.
     *
     * @param zoneId Zone ID whose rules should be deleted.
     * @param user Holds information about the user and their time zone.
     */
    @DeleteMapping(value = "rules")
    @Transactional
    public void deleteRules(@PathVariable int zoneId, KcUser user) {
        Zone zone = this.entityLoader.loadZone(zoneId);

        if (logger.isInfoEnabled()) {
            // Logged before the deletion runs, so the entry appears even if the deletion fails.
            logger.info("All rules from {} was deleted by {}.", LoggerUtils.log(zone), LoggerUtils.log(user));
        }

        if (actionLogger.isInfoEnabled()) {
            actionLogger.info("{} has deleted all rules from {}.", StringUtils.capitalize(LoggerUtils.log(user)),
                    LoggerUtils.log(zone));
        }

        mt2Service.deleteRules(zone);
    }

    /**
     * Serves zone's bonus data as Excel file.
     *
     * @param zoneId ID of the zone whose rules should be exported.
     * @param response Response object to fill with data.
     * @param user Holds information about the user and their time zone.
     * @throws IOException When writing of the response fails.
     */
    @Transactional(readOnly = true)
    @GetMapping("download")
    public void downloadExcel(@PathVariable int zoneId, HttpServletResponse response, KcUser user) throws IOException {
        Zone zone = this.entityLoader.loadZone(zoneId);
        ZoneId userTimeZone = user.timeZone();

        ExcelExportHelper.setHttpResponseHeaders(response, i18n.getLocalizedMessage(
                "document.export.excel.multiTariff2.fileName"));

        final String styleDateTimeMin = "dateTimeMin";
        // The output stream and workbook close when this block ends, including when a row fails.
        try (var eos = new ExcelOutputStream(response.getOutputStream(), true)) {
            eos.addSheet(i18n.getLocalizedMessage("document.export.excel.multiTariff2.sheetName"));
            eos.registerDateTimeStyle(styleDateTimeMin,
                    i18n.getLocalizedMessage("excel.format.datetime.short.minutes"));
            eos.writeHeaderRow(
                    i18n.getLocalizedMessage("comp.table.header.label.licensePlate"),
                    i18n.getLocalizedMessage("comp.table.header.label.from"),
                    i18n.getLocalizedMessage("comp.table.header.label.to"),
                    i18n.getLocalizedMessage("comp.table.header.label.tariff"),
                    i18n.getLocalizedMessage("comp.table.header.label.expiryTolerance")
            );
            // The rule stream is closed by try-with-resources once every row is written.
            try (Stream<BonMt2RuleEntity> ruleStream = mt2Service.streamRules(zone)) {
                ruleStream.forEach(r -> {
                    eos.addRow();
                    eos.writeCell(r.getLpn());
                    eos.writeOffsetlDateTime(r.getValidFrom(), userTimeZone, styleDateTimeMin);
                    // The stored end is exclusive midnight, so subtracting one minute shows the
                    // last included minute. For example, 00:00 is shown as 23:59 of the day
                    // before.
                    eos.writeOffsetlDateTime(r.getValidTo().minusMinutes(1), userTimeZone, styleDateTimeMin);
                    eos.writeCell(r.getTariffName());
                    eos.writeCell(r.getExpiryToleranceInDays());
                    // Detaching each written rule keeps the persistence context from growing with
                    // the number of exported rows.
                    entityManager.detach(r);
                });
            }
        }
    }

    /**
     * Loads a paged list of zone-related LPN multi tariff 2 rules.
     *
     * @param zoneId ID of the requested zone.
     * @param pageSize Number of rules per page.
     * @param pageNr   Page.
     * @param user Holds information about the user and their time zone.
     * @return List of paged rules.
     */
    @Transactional(readOnly = true)
    @GetMapping(value = "list")
    public List<BonMt2RuleUi> listRules(@PathVariable int zoneId,
            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
            @RequestParam(name = "pageNumber", defaultValue = "1") Integer pageNr, KcUser user) {

        Zone zone = entityLoader.loadZone(zoneId);
        ZoneId userTimeZone = user.timeZone();
        // The time zone of the zone's area. It is passed to the UI model along with the user's
        // zone.
        ZoneId pdmTimeZone = ZoneId.of(zone.getArea().getTimeZoneName());

        // UI page numbers start at 1 and PageRequest starts at 0, so page 1 maps to index 0. A
        // pageNumber below 1 or a pageSize below 1 makes PageRequest throw
        // IllegalArgumentException.
        PageRequest pageRequest = PageRequest.of(pageNr - 1, pageSize);

        return mt2Repo.findByZoneOrderByLpn(zone, pageRequest).stream()
                .map(r -> new BonMt2RuleUi(r, userTimeZone, pdmTimeZone))
                .toList();
    }

    /**
     * Loads an LPN multi tariff 2 rule.
     *
     * @param zoneId ID of the zone the rule is associated with.
     * @param ruleId ID of the requested rule.
     * @param user Holds information about the user and their time zone.
     * @return Loaded rule.
     */
    @Transactional(readOnly = true)
    @GetMapping(value = "rules/{ruleId}")
    public BonMt2RuleUi getRule(@PathVariable int zoneId, @PathVariable("ruleId") int ruleId, KcUser user) {

        Zone zone = entityLoader.loadZone(zoneId);
        ZoneId userTimeZone = user.timeZone();
        ZoneId pdmTimeZone = ZoneId.of(zone.getArea().getTimeZoneName());

        // Looked up by zone and ID together, so a rule of another zone answers 404.
        return mt2Repo.findByZoneAndId(zone, ruleId)
                .map(r -> new BonMt2RuleUi(r, userTimeZone, pdmTimeZone))
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
    }

    /**
     * Creates or modifies an LPN multi tariff 2 rule.
     *
     * @param zoneId ID of the zone the rule should be associated with.
     * @param rule   Rule to create or modify.
     * @param user Holds information about the user and their time zone.
     * @return Saved rule.
     */
    @Transactional(readOnly = false)
    @PutMapping(value = "rules")
    public BonMt2RuleUi setRule(@PathVariable int zoneId, @RequestBody BonMt2RuleUi rule, KcUser user) {
        Zone zone = entityLoader.loadZone(zoneId);
        ZoneId userTimeZone = user.timeZone();
        ZoneId pdmTimeZone = ZoneId.of(zone.getArea().getTimeZoneName());

        final BonMt2RuleEntity entity;
        // A null or 0 ID means a new rule; any other ID must exist in this zone.
        if (rule.getId() != null && rule.getId() != 0) {
            // existing
            entity = mt2Repo.findByZoneAndId(zone, rule.getId())
                    .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
        } else {
            // new
            entity = new BonMt2RuleEntity();
            entity.setZone(zone);

            // The plate is set only for new rules. For an existing rule, the plate sent in the
            // request is ignored.
            String safeLpn = MessageParserHelper.parseLcn(rule.getLpn());
            entity.setLpn(safeLpn);
        }

        entity.setTariffName(rule.getTariff());
        entity.setValidFrom(DateTimeUtils.toOffsetDateTime(rule.getFrom(), userTimeZone));
        entity.setValidTo(DateTimeUtils.toOffsetDateTime(rule.getTo(), userTimeZone));
        // A missing renew value is stored as 0 days.
        entity.setExpiryToleranceInDays(Optional.ofNullable(rule.getRenew()).orElse(0));
        try {
            mt2Repo.save(entity);
            // Flushing runs the insert or update now, so a unique-constraint violation is caught
            // below as 409 rather than failing at commit.
            mt2Repo.flush();
        } catch (DataIntegrityViolationException e) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Duplicate LPN in this zone", e);
        }

        // use userTimeZone so to show back to the user the same time zone they set
        return new BonMt2RuleUi(entity, userTimeZone, pdmTimeZone);
    }

    /**
     * Loads a number of a zone's LPN multi tariff 2 rules.
     *
     * @param zoneId ID of the requested zone.
     * @return Number of zone's rules.
     */
    @Transactional(readOnly = true)
    @GetMapping(value = "count")
    public int countRules(@PathVariable int zoneId) {
        Zone zone = entityLoader.loadZone(zoneId);
        return mt2Repo.countByZone(zone);
    }

    /**
     * Checks if the record for the LPN exist.
     *
     * @param zoneId ID of the requested zone.
     * @param lpn License plate number to check.
     * @return Map with flag "free", true when no rule exists for the LPN in the zone.
     */
    @GetMapping(value = "lpnInfo")
    public Object lpnInfo(@PathVariable int zoneId, @RequestParam("lpn") String lpn) {
        Zone zone = entityLoader.loadZone(zoneId);
        String safeLpn = MessageParserHelper.parseLcn(lpn);

        // "free" is true when the zone has no rule for the normalised plate.
        return Map.of("free", mt2Repo.findByLpnAndZone(safeLpn, zone).isEmpty());
    }

}
