/*
 * Accepts an Excel upload that replaces all LPN multi-tariff-1 bonus rules of a zone. After the
 * file passes validation, the zone's existing rules are deleted. Every row of every sheet is then
 * read as a license plate in column A and a tariff name in column B, and the name is resolved
 * against the zone's tariff infos. Rules are written through BonMt1Service in batches inside this
 * one transactional handler method. Any import failure is wrapped into ExcelProcessingException,
 * which the local handler turns into the upload result response.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_1;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.core.services.pdm_in.MessageParserHelper;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.TariffInfoRepository;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelImportException;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelProcessingException;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelProcessingUtilsService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelUploadResult;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(path = "/api/pcon/ui/zones/{id}/bonus/lpn/mt1")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
@SuppressWarnings({ "java:S4179", "java:S4976" })
class BonMt1Controller {
    private static final Logger logger = LoggerFactory.getLogger(BonMt1Controller.class);
    // Audit logger with a fixed name, kept separate from the class logger, that records which user
    // deleted or inserted how many rules.
    private static final Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

    // Rules are buffered up to this count before one multi-row INSERT is sent; each rule binds
    // three parameters, so a full batch binds 3000.
    private static final int IMPORT_BATCH_SIZE = 1000;

    private SecureEntityLoaderService entityLoader;
    private ExcelProcessingUtilsService excelProcessingUtilsService;
    private TariffInfoRepository tariffInfoRepo;
    private BonMt1Service mt1Service;
    private I18nService i18n;

    public BonMt1Controller(
            SecureEntityLoaderService entityLoader,
            ExcelProcessingUtilsService excelProcessingUtilsService,
            TariffInfoRepository tariffInfoRepo,
            BonMt1Service mt1Service,
            I18nService i18n) {
        this.entityLoader = entityLoader;
        this.excelProcessingUtilsService = excelProcessingUtilsService;
        this.tariffInfoRepo = tariffInfoRepo;
        this.mt1Service = mt1Service;
        this.i18n = i18n;
    }

    @ExceptionHandler(EntityNotAvailableException.class)
    public ResponseEntity<String> handleEntityLoadException(final EntityNotAvailableException ex) {
        // else Spring takes the exception msg for the client
        return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
    }

    // Also covers row-level ExcelImportException, because the import block rethrows every
    // exception wrapped in this type.
    @ExceptionHandler(ExcelProcessingException.class)
    public ResponseEntity<ExcelUploadResult> handleExcelImportException(final ExcelProcessingException exWrapper) {
        return excelProcessingUtilsService.handleExcelImportException(exWrapper);
    }

    @PostMapping(value = "rules", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Transactional
    public ResponseEntity<ExcelUploadResult> lpnMt1SetRules(
            @PathVariable("id") final int zoneId,
            @RequestParam("rules") final MultipartFile file,
            final KcUser user) {
        // If the zone cannot be loaded, EntityNotAvailableException is raised, and the handler
        // above answers with that exception's message and status.
        final Zone zone = entityLoader.loadZone(zoneId);
        logger.info("Uploading data for 'LPN multi-tariff-1' bonus");

        // An empty result means the file passed validation; otherwise the prepared error response
        // is returned before anything is deleted.
        final Optional<ResponseEntity<ExcelUploadResult>> validationResult = excelProcessingUtilsService
                .validateEcxelUpload(file);
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        final List<TariffInfo> tariffInfos = tariffInfoRepo.findAllInZone(zoneId);

        // Keys are the zone's exact tariff names. Collectors.toMap throws IllegalStateException on
        // duplicate names, which happens before any deletion and outside the import try block.
        final Map<String, TariffInfo> tiMap = tariffInfos.stream()
                .collect(Collectors.toMap(TariffInfo::getName, Function.identity()));

        // clear
        final int nrOfDeletedEntries = mt1Service.deleteLpnEntries(zone);
        // Deletion runs before the workbook is opened and joins this method's transaction. When an
        // unchecked exception leaves the method, the removed rules are rolled back together with
        // any batches already inserted.
        logger.debug("Deleted LPN {} entries from multi tariff bonus.", nrOfDeletedEntries);
        if (actionLogger.isInfoEnabled()) {
            actionLogger.info("The {} has deleted {} from LPN multi tariff bonus rules.",
                    LoggerUtils.log(user), nrOfDeletedEntries);
        }

        // import
        try (Workbook workbook = excelProcessingUtilsService.openWorkbookForStreaming(file)) {
            logger.info("Importing LPN multi-tariff-1 rules ...");

            int ruleCounter = 0;
            ArrayList<BonMt1Service.ImportRule> rulesBatch = new ArrayList<>(
                    IMPORT_BATCH_SIZE);

            for (Sheet sheet : workbook) {
                for (Row r : sheet) {
                    final Cell cellLcn = r.getCell(0);
                    final Cell cellTariffName = r.getCell(1);

                    // Rows whose first two cells are both missing are skipped as blank lines; a
                    // row with only one of them present fails the checks below.
                    if (cellLcn == null && cellTariffName == null) {
                        continue;
                    }

                    // Both cells must be text cells, so numeric plates or tariff names are
                    // rejected with the sheet name, row number and column index of the offending
                    // cell.
                    if (cellLcn == null || cellLcn.getCellType() != CellType.STRING) {
                        throw new ExcelImportException(
                                sheet.getSheetName(), r.getRowNum(), 0,
                                i18n.getLocalizedMessage("document.import.excel.error.cell.lpnMustBeText"));
                    }
                    if (cellTariffName == null || cellTariffName.getCellType() != CellType.STRING) {
                        throw new ExcelImportException(
                                sheet.getSheetName(), r.getRowNum(), 1,
                                i18n.getLocalizedMessage("document.import.excel.error.cell.tariffMustBeText"));
                    }

                    // The plate text is passed through MessageParserHelper.parseLcn, whereas the
                    // tariff name below is only trimmed.
                    final String lpn = MessageParserHelper.parseLcn(cellLcn.getStringCellValue());

                    // check if tariff name exists
                    final String tariffName = cellTariffName.getStringCellValue().trim();
                    // The trimmed cell text is matched against untrimmed zone tariff names, so the
                    // match is exact and case-sensitive; a single unknown name aborts the whole
                    // import.
                    if (!tiMap.keySet().contains(tariffName)) {
                        throw new ExcelImportException(
                                sheet.getSheetName(), r.getRowNum(), 1,
                                i18n.getLocalizedMessage("document.import.excel.error.cell.tariffNotExist",
                                        tariffName, zone.getName()));
                    }

                    // add
                    rulesBatch.add(new BonMt1Service.ImportRule(lpn, tiMap.get(tariffName).getId()));
                    ruleCounter++;
                    // Example: 2500 valid rows trigger two flushes of 1000 here and leave 500 for
                    // the final flush after the loops.
                    if (rulesBatch.size() >= IMPORT_BATCH_SIZE) {
                        mt1Service.addLpnEntriesWithMultiValuesSql(zone.getId(), rulesBatch);
                        logger.trace("Flushed LPN multi tariff 1 SQL batch with {} rows.", rulesBatch.size());
                        // The same list is reused for the next batch, so clearing it after each
                        // flush keeps rows from being inserted twice.
                        rulesBatch.clear();
                    }
                }
            }

            // Inserts the remainder. An upload with no rule rows leaves the zone without rules and
            // reports zero imported rules.
            if (!rulesBatch.isEmpty()) {
                mt1Service.addLpnEntriesWithMultiValuesSql(zone.getId(), rulesBatch);
                logger.trace("Flushed final LPN multi tariff 1 SQL batch with {} rows.", rulesBatch.size());
            }

            logger.info("Imported {} rules ...", ruleCounter);
            if (actionLogger.isInfoEnabled()) {
                actionLogger.info("The {} has inserted {} LPN multi tariff bonus rules.",
                        LoggerUtils.log(user), ruleCounter);
            }
            // The reported count covers the rules from all sheets.
            return new ResponseEntity<>(
                    new ExcelUploadResult(ruleCounter, i18n.getLocalizedMessage("document.import.success")),
                    HttpStatus.OK);
        } catch (Exception e) {
            // Every exception from opening, reading or inserting, including ExcelImportException,
            // is wrapped here and handled by handleExcelImportException.
            throw new ExcelProcessingException(e);
        }
    }
}
