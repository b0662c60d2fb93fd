/*
 * Replaces a zone's PSN-to-tariff rules with the contents of an uploaded Excel workbook. The zone
 * is loaded and the file validated first, the zone's tariffs are indexed by name, and then every
 * existing rule of the zone is deleted before any row is read. Each row of every sheet becomes an
 * ImportRule, which is buffered and written through BonMt3Service in multi-row inserts of up to
 * IMPORT_BATCH_SIZE entries. Errors while reading are wrapped in ExcelProcessingException and
 * answered by the local handler, while an unavailable zone is answered by the
 * EntityNotAvailableException handler.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_3;

import de.melnoto.pcon.config.security.auth.KcUser;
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

/**
 * <p>
 * {@link RestController} for handling upload of {@link BonMt3RuleEntity}s, i.e. for PSN -> Tariff
 * mapping.
 */
@RestController
@RequestMapping(path = "/api/pcon/ui/zones/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class BonMt3Controller {

  private final static Logger logger = LoggerFactory.getLogger(BonMt3Controller.class);
  /**
   * Receives audit entries for the deletion and the insertion of rules, each naming the acting
   * user.
   */
  private final static Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");

  /**
   * Number of tariff rules per batch import
   */
  private static final int IMPORT_BATCH_SIZE = 1000;

  private I18nService i18n;
  private ExcelProcessingUtilsService excelProcessingUtilsService;
  private SecureEntityLoaderService entityLoader;
  private BonMt3Service mt1Service;
  private TariffInfoRepository tariffInfoRepo;

  public BonMt3Controller(
      I18nService i18n,
      ExcelProcessingUtilsService excelProcessingUtilsService,
      SecureEntityLoaderService entityLoader,
      BonMt3Service mt1Service,
      TariffInfoRepository tariffInfoRepo
  ) {
    this.i18n = i18n;
    this.excelProcessingUtilsService = excelProcessingUtilsService;
    this.entityLoader = entityLoader;
    this.mt1Service = mt1Service;
    this.tariffInfoRepo = tariffInfoRepo;
  }

  /**
   * Turns a failed zone load into a response carrying the exception's own message and HTTP status.
   */
  @ExceptionHandler(EntityNotAvailableException.class)
  public ResponseEntity<String> handleEntityLoadException(EntityNotAvailableException ex) {
    return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
  }

  /**
   * Lets the shared Excel utility build the error response, so row errors come back as an
   * ExcelUploadResult.
   */
  @ExceptionHandler(ExcelProcessingException.class)
  public ResponseEntity<ExcelUploadResult> handleExcelImportException(ExcelProcessingException exWrapper) {
    return excelProcessingUtilsService.handleExcelImportException(exWrapper);
  }

  @PostMapping(value = "{id}/bonus/psn/mt1/rules", consumes = "multipart/form-data")
  @PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
  @Transactional
  public ResponseEntity<ExcelUploadResult> psnMtSetRules(
      @PathVariable(value = "id") int zoneId,
      @RequestParam(name = "rules") MultipartFile file,
      KcUser user
  ) {
    // Runs before validation and deletion, so an unavailable zone stops the request without
    // touching any rules.
    Zone zone = entityLoader.loadZone(zoneId);
    logger.info("Uploading data for 'PSN multi tariff' bonus");

    // A present value is a ready-made error response; an empty one means the file may be
    // processed.
    Optional<ResponseEntity<ExcelUploadResult>> validationResult = excelProcessingUtilsService.validateEcxelUpload(file);

    if (validationResult.isPresent()) return validationResult.get();

    List<TariffInfo> tariffInfos = tariffInfoRepo.findAllInZone(zoneId);
    // Collectors.toMap throws IllegalStateException on duplicate keys, so two tariffs with the
    // same name in the zone abort the upload here, outside the try and before anything is deleted.
    Map<String, TariffInfo> tiMap = tariffInfos.stream().collect(Collectors.toMap(
        TariffInfo::getName,
        Function.identity()));

    // Old rules are removed before the file is parsed; if a later row fails, the unchecked
    // ExcelProcessingException falls under Spring's default rollback rule, which also undoes this
    // deletion and any batches already flushed.
    int nrOfDeletedEntries = mt1Service.deletePsnEntries(zone);
    logger.debug("Deleted {} entries from PSN multi tariff bonus.", nrOfDeletedEntries);
    if (actionLogger.isInfoEnabled()) actionLogger.info("The {} has deleted {} PSN multi tariff bonus rules.",
        LoggerUtils.log(user), nrOfDeletedEntries);

    // try-with-resources closes the workbook on both the success and the error path.
    try (Workbook workbook = excelProcessingUtilsService.openWorkbookForStreaming(file)) {
      logger.info("Importing PSN multi tariff rules ...");
      int ruleCounter = 0;
      final ArrayList<BonMt3Service.ImportRule> rulesBatch = new ArrayList<>(IMPORT_BATCH_SIZE);
      // Every sheet is imported, and the first row is data like any other, so a text header in
      // column A is rejected as a non-numeric PSN.
      for (Sheet sheet : workbook) {

        for (Row r : sheet) {
          final Cell cellPsn = r.getCell(0);
          final Cell cellTariffName = r.getCell(1);
          // Only rows with both cells missing are skipped; a row with just one of them fails one
          // of the checks below.
          if (cellPsn == null && cellTariffName == null) {
            continue; // skip empty rows
          }

          // The PSN must be an integral number: 12345.0 passes, while 12345.5 truncates to 12345
          // and fails; 3e9 casts to 2147483647 and also fails, so values outside the int range are
          // rejected.
          if (cellPsn == null || cellPsn.getCellType() != CellType.NUMERIC
              || cellPsn.getNumericCellValue() != (int) cellPsn.getNumericCellValue()) {
            // The column index (0 for the PSN, 1 for the tariff) lets the error point at the exact
            // cell.
            throw new ExcelImportException(sheet.getSheetName(), r.getRowNum(), 0,
                i18n.getLocalizedMessage("document.import.excel.error.cell.psnMustBeNumber"));
          }

          if (cellTariffName == null || cellTariffName.getCellType() != CellType.STRING) {
            throw new ExcelImportException(sheet.getSheetName(), r.getRowNum(), 1,
                i18n.getLocalizedMessage("document.import.excel.error.cell.tariffMustBeText"));
          }

          int psn = (int)cellPsn.getNumericCellValue();
          // Trimming lets "Basic " match a tariff named "Basic"; the lookup is otherwise exact and
          // case-sensitive.
          String tariffName = cellTariffName.getStringCellValue().trim();

          if (!tiMap.keySet().contains(tariffName)) {
            throw new ExcelImportException(sheet.getSheetName(), r.getRowNum(), 1,
                i18n.getLocalizedMessage("document.import.excel.error.cell.tariffNotExist", tariffName, zone.getName()));
          }

          // Only the tariff's id is stored, since the insert is written as native SQL.
          rulesBatch.add(new BonMt3Service.ImportRule(psn, tiMap.get(tariffName).getId()));

          ruleCounter++;
          // With 2,500 valid rows, two batches of 1000 are flushed here and the remaining 500
          // after the loop; clearing reuses the list after each insert has run.
          if (rulesBatch.size() >= IMPORT_BATCH_SIZE) {
            mt1Service.addPsnEntriesWithMultiValuesSql(zone.getId(), rulesBatch);
            logger.trace("Flushed PSN multi tariff 3 SQL batch with {} rows.", rulesBatch.size());
            rulesBatch.clear();
          }
        }
      }
      // Flush out the remainder of the rules batch
      if (!rulesBatch.isEmpty()) {
        mt1Service.addPsnEntriesWithMultiValuesSql(zone.getId(), rulesBatch);
        logger.trace("Flushed final PSN multi tariff 3 SQL batch with {} rows.", rulesBatch.size());
      }
      logger.info("Imported {} rules ...", ruleCounter);
      if (actionLogger.isInfoEnabled()) actionLogger.info("The {} has inserted {} PSN multi tariff bonus rules.",
          LoggerUtils.log(user), ruleCounter);

      // ruleCounter counts valid rows across all sheets and is reported back to the client.
      return new ResponseEntity<>(new ExcelUploadResult(ruleCounter, i18n.getLocalizedMessage("document.import.success")), HttpStatus.OK);

    } catch (Exception e) {
      // Every failure, including ExcelImportException and database errors, goes to the
      // ExcelProcessingException handler.
      throw new ExcelProcessingException(e);
    }

  }
}
