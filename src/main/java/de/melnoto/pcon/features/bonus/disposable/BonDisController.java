/*
 * Serves REST endpoints for a zone's disposable bonus codes: Excel import and a paged list. The
 * upload streams the first sheet row by row. The service turns each row into a rule, using the
 * zone's tariffs and the start of today as the default validity. Rules are buffered and written
 * with multi-values SQL in batches of 1000, and the last partial batch is written after the loop.
 * Any failure is wrapped with the row counter, then answered by the local handler through the
 * shared Excel service. The list filters by code substring when a search is given, and shows times
 * in the user's time zone.
 */
package de.melnoto.pcon.features.bonus.disposable;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.TariffInfoRepository;
import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcon.ui.data_tables.DataTableRequest;
import de.melnoto.pcon.ui.data_tables.DataTableResponse;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelProcessingException;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelProcessingUtilsService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelUploadResult;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(path = "/api/pcon/ui/zones/{id}/bonus/disposable/")
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
class BonDisController {

  /**
   * Audit logger: records who uploaded how many codes, separate from the class's diagnostic
   * logger.
   */
  private static final Logger actionLogger = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");
  private static final Logger logger = LoggerFactory.getLogger(BonDisController.class);

  /**
   * Rows buffered before each SQL insert; memory use grows with this value.
   */
  private static final int IMPORT_BATCH_SIZE = 1000;

  private final I18nService i18n;
  private final BonDisService disposableBonusService;
  private final BonDisRuleRepository disposableBonusRepo;
  private final ExcelProcessingUtilsService excelProcessingUtilsService;
  private final SecureEntityLoaderService entityLoader;
  private final TariffInfoRepository tariffInfoRepo;
  private final SecurityService securityService;

  BonDisController(I18nService i18n, BonDisService disposableBonusService,
      BonDisRuleRepository disposableBonusRepo, ExcelProcessingUtilsService excelProcessingUtilsService,
      SecureEntityLoaderService entityLoader, TariffInfoRepository tariffInfoRepo, SecurityService securityService) {
    this.i18n = i18n;
    this.disposableBonusService = disposableBonusService;
    this.disposableBonusRepo = disposableBonusRepo;
    this.excelProcessingUtilsService = excelProcessingUtilsService;
    this.entityLoader = entityLoader;
    this.tariffInfoRepo = tariffInfoRepo;
    this.securityService = securityService;
  }

  /**
   * An EntityNotAvailableException from any endpoint here is answered with its own message and
   * HTTP status.
   */
  @ExceptionHandler({ EntityNotAvailableException.class })
  public ResponseEntity<String> handleEntityLoadException(
      EntityNotAvailableException ex) {
    
    return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
  }

  /**
   * The Excel service turns the wrapped failure into an upload-result response.
   */
  @ExceptionHandler(ExcelProcessingException.class)
  public ResponseEntity<ExcelUploadResult> handleExcelImportException(ExcelProcessingException exWrapper) {
    return excelProcessingUtilsService.handleExcelImportException(exWrapper);
  }

  @PostMapping("codes")
  @PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
  @Transactional
  /**
   * Upload Excel file with bonus rules
   * 
   * @return ResponseEntity with status code
   */
  public ResponseEntity<ExcelUploadResult> uploadExcel(@PathVariable("id") int zoneId,
      @RequestParam("rules") MultipartFile file, KcUser user) {

    // Loaded outside the try block, so a zone that cannot be loaded reaches the entity handler
    // rather than being reported as an Excel row error.
    var zone = this.entityLoader.loadZone(zoneId);
    var tariffs = this.tariffInfoRepo.findAllInZone(zoneId);

    ZoneId timeZone = ZoneId.of(zone.getArea().getTimeZoneName());

    // Incremented before each row is parsed, so on failure it is the 1-based number of the row
    // that broke. A failure on the third row reports "Row 3". After success it is the number of
    // rows read.
    int numberOfInsertedCodes = 0;

    // try-with-resources closes the workbook on failure too; closing errors are wrapped by the
    // same catch.
    try (Workbook workbook = excelProcessingUtilsService.openWorkbookForStreaming(file)) {
      Sheet sheet = workbook.getSheetAt(0);

      // Start of the current day in the zone's time zone, passed to the service as the default
      // start of validity.
      var defaultValidFrom = ZonedDateTime.now(timeZone).truncatedTo(ChronoUnit.DAYS);
      // Resolved once per upload; every rule in the file gets the same creator.
      var creatorId = securityService.getUserByKeycloakId(user.id()).getId();
      
      ArrayList<BonDisService.ImportRule> rulesBatch = new ArrayList<BonDisService.ImportRule>(1000);

      var rowIterator = sheet.rowIterator();
      while (rowIterator.hasNext()) {
        numberOfInsertedCodes++;
        var row = rowIterator.next();

        var disposableBonus = disposableBonusService.fromExelRow(row, tariffs, defaultValidFrom);
        // Each row gets its own creation timestamp, taken in the system's default offset.
        var created = OffsetDateTime.now();
        
        rulesBatch.add(new BonDisService.ImportRule(
            disposableBonus.getCode(),
            disposableBonus.getDuration(),
            disposableBonus.getDiscount(),
            disposableBonus.getTariff(),
            disposableBonus.getValidFrom(),
            disposableBonus.getValidTo(),
            creatorId,
            created));

        // With 2500 rows, two full batches of 1000 are written here and the remaining 500 after
        // the loop.
        if (rulesBatch.size() >= IMPORT_BATCH_SIZE) {
          disposableBonusService.persistWithMultiValuesSql(zone.getId(), rulesBatch);
          logger.trace("Flushed disposable bonus SQL batch with {} rows.", rulesBatch.size());
          // Cleared after writing so no row is inserted twice.
          rulesBatch.clear();
        }
      }
      
      if (!rulesBatch.isEmpty()) {
        disposableBonusService.persistWithMultiValuesSql(zone.getId(), rulesBatch);
        logger.trace("Flushed final disposable bonus SQL batch with {} rows.", rulesBatch.size());
      }
    } catch (Exception e) {
      throw new ExcelProcessingException("Row " + numberOfInsertedCodes, e);
    }

    // Runs only after the whole import succeeded, so failed uploads leave no audit entry.
    if (actionLogger.isInfoEnabled()) {
      actionLogger.info("The {} has uploaded {} bonus codes.", LoggerUtils.log(user), numberOfInsertedCodes);
    }

    return new ResponseEntity<>(new ExcelUploadResult(numberOfInsertedCodes, i18n.getLocalizedMessage("document.import.success")), HttpStatus.OK);
  }

  @PostMapping("codes/list")
  @PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
  @Transactional(readOnly = true)
  public DataTableResponse<BonDisUiBonus> list(@PathVariable("id") int zoneId, @RequestBody DataTableRequest dtRequest,
      KcUser user) {

    var zone = this.entityLoader.loadZone(zoneId);
    var userTimeZone = user.timeZone();

    Page<BonDisRuleEntity> data;

    // A blank search lists every rule in the zone. Otherwise the code must contain the search
    // text, ignoring case.
    if ( StringUtils.isBlank(dtRequest.getSearch().getValue()) ) {
      data = disposableBonusRepo.findByZone(zone, dtRequest.getPageable());
    } else {
      data = disposableBonusRepo.findByZoneAndCodeContainingIgnoreCase( zone, dtRequest.getSearch().getValue(),
          dtRequest.getPageable() );
    }
    
    DataTableResponse<BonDisUiBonus> response = new DataTableResponse<>();
    response.setDraw(dtRequest.getDraw());
    // Both totals get the count of the query that ran, so with a search they both report the
    // matching count.
    long totalElements = data.getTotalElements();
    response.setRecordsTotal(totalElements);
    response.setRecordsFiltered(totalElements);
    // Each rule's times are converted into the requesting user's time zone for display.
    response.setData( data.stream().map( b -> new BonDisUiBonus(b, userTimeZone) ).toList());

    return response;
  }
}
