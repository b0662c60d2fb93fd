/*
 * Serves the logbook tables (payments, status messages, clearings and PDM log events) as paged
 * DataTables-style JSON, and queues Excel exports built from the same filters. Each table endpoint
 * follows one path. It resolves the request's PDM selector to PDMs and writes their ids and the
 * user's time zone into the filter. It then loads one slice from the matching logbook repository,
 * maps the rows to UI objects, and fills the record totals from either an exact count or an
 * estimate. A StopWatch times these phases, and its Server-Timing header is added only for server
 * monitors. Export endpoints prepare the filter the same way but hand it to the background job
 * processor instead of querying.
 */
package de.melnoto.pcon.ui.controllers.logbooks;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.gdpr.GdprService;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmLogCatalog;
import de.melnoto.pcon.model.PdmLogMessage;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.model.clearing.Clearing;
import de.melnoto.pcon.repositories.ClearingRepository;
import de.melnoto.pcon.repositories.PdmLogCatalogRepository;
import de.melnoto.pcon.ui.controllers.PdmFilterRepository;
import de.melnoto.pcon.ui.controllers.UiBackgroundJobSubmitResult;
import de.melnoto.pcon.ui.controllers.model.UiClearingDetail;
import de.melnoto.pcon.ui.controllers.model.UiClearingLog;
import de.melnoto.pcon.ui.controllers.model.UiPayment;
import de.melnoto.pcon.ui.controllers.model.UiStatusMessageLog;
import de.melnoto.pcon.ui.data_tables.ClearingRequest;
import de.melnoto.pcon.ui.data_tables.DataTableResponse;
import de.melnoto.pcon.ui.data_tables.PaymentRequest;
import de.melnoto.pcon.ui.data_tables.PdmLogRequest;
import de.melnoto.pcon.ui.data_tables.StatusRequest;
import de.melnoto.pcon.ui.data_tables.export.BackgroundJobProcessorService;
import de.melnoto.pcon.ui.data_tables.export.ExportClearingsToExcelTask;
import de.melnoto.pcon.ui.data_tables.export.ExportPaymentsToExcelTask;
import de.melnoto.pcon.ui.data_tables.export.ExportPdmLogsToExcelTask;
import de.melnoto.pcon.ui.data_tables.export.ExportStatusToExcelTask;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.StopWatch;

import java.io.IOException;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.data.domain.Slice;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.ObjectMapper;

@RestController
@RequestMapping(path = "/api/pcon/ui/logbooks")
public class LogbookController {

    /**
     * Every field is set once in the constructor. pdmFilterRepo turns a PDM selector into the PDMs
     * a filter is restricted to, and the four Logbook*Repository fields run the slice and count
     * queries for their table.
     */
    private final I18nService i18n;
    private final PdmFilterRepository pdmFilterRepo;
    private final ClearingRepository clearingRepo;
    private final PdmLogCatalogRepository catRepo;
    private final SecurityService securityService;
    private final BackgroundJobProcessorService backgroundTaskProcessor;
    /**
     * Parses the raw JSON bodies of the payment and status export endpoints, which take a String
     * rather than a bound request object.
     */
    private final ObjectMapper mapper;
    private final LogbookPaymentRepository logbookPaymentRepository;
    private final LogbookStatusRepository logbookStatusRepository;
    private final LogbookClearingRepository logbookClearingRepository;
    private final LogbookLogsRepository logbookLogRepository;
    /**
     * Decides whether LPN data is protected; both payment endpoints consult it before touching the
     * filter.
     */
    private final GdprService gdprService;

    /**
     * Server-Timing is the standard HTTP header for server-side timing metrics. The TIM_ constants
     * name the StopWatch phases reported in it, so each endpoint reports the same phase labels.
     */
    private static final String HDR_SERVER_TIMING = "Server-Timing";
    private static final String TIM_PREPARATION = "Preparation";
    private static final String TIM_LOAD_PDMS = "Load PDMs";
    private static final String TIM_LOAD_MAIN = "Load data - main";
    private static final String TIM_LOAD_LAZY = "Load data - lazy";
    private static final String TIM_COUNT = "Count";

    public LogbookController(I18nService i18n, PdmFilterRepository pdmFilterRepo,
                             ClearingRepository clearingRepo, PdmLogCatalogRepository catRepo,
                             SecurityService securityService, BackgroundJobProcessorService backgroundTaskProcessor,
                             ObjectMapper mapper,
                             LogbookPaymentRepository logbookPaymentRepository,
                             LogbookStatusRepository logbookStatusRepository,
                             LogbookClearingRepository logbookClearingRepository,
                             LogbookLogsRepository logbookLogRepository,
                             GdprService gdprService) {
        this.i18n = i18n;
        this.pdmFilterRepo = pdmFilterRepo;
        this.clearingRepo = clearingRepo;
        this.catRepo = catRepo;
        this.securityService = securityService;
        this.backgroundTaskProcessor = backgroundTaskProcessor;
        this.mapper = mapper;
        this.logbookPaymentRepository = logbookPaymentRepository;
        this.logbookStatusRepository = logbookStatusRepository;
        this.logbookClearingRepository = logbookClearingRepository;
        this.logbookLogRepository = logbookLogRepository;
        this.gdprService = gdprService;
    }

    @PostMapping("payments")
    @PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
    @Transactional(readOnly = true)
    public ResponseEntity<DataTableResponse<UiPayment>> getPaymentsJson(@RequestBody PaymentRequest filter, KcUser user) {
        StopWatch sw = new StopWatch("Payments");
        sw.start(TIM_PREPARATION);
        boolean isLpnProtected = gdprService.isLpnProtected();
        // When LPN data is protected, the search value of every column named exactly "lpn"
        // (case-sensitive) is cleared, so the query cannot be narrowed by that column. The same
        // flag is passed to each UiPayment below.
        if (isLpnProtected) {
            filter.getColumns().stream()
                    .filter(dtc -> Strings.CS.equals("lpn", dtc.getName()))
                    .forEach(col -> col.setSearch(null));
        }
        // The zone is stored on the filter before any query and reused for row conversion, so the
        // repository and the UI rows see the same zone.
        ZoneId userTimeZone = user.timeZone();
        filter.setUserTimeZone(userTimeZone);
        var uiResult = new DataTableResponse<UiPayment>();
        sw.switchTask(TIM_LOAD_PDMS);
        // The PDM ids go onto the filter before findPayments and countPayments run, since both
        // receive the filter as well as the PDM list. A selector that matches nothing still
        // reaches the repository, as an empty list.
        var pdms = pdmFilterRepo.findBySelector(filter.getPdmSelector());
        filter.setPdmIds(pdms.stream().map(Pdm::getId).toList());
        // Draw is echoed back unchanged, so the DataTables client can match this response to its
        // request.
        uiResult.setDraw(filter.getDraw());

        sw.switchTask(TIM_LOAD_MAIN);
        SimpleSlice<PaymentTransaction> paymentSlice = logbookPaymentRepository.findPayments(pdms, filter);
        List<PaymentTransaction> payments = paymentSlice.getItems();

        // Converting entities to UiPayment runs inside this method's read-only transaction and is
        // timed as its own phase.
        sw.switchTask(TIM_LOAD_LAZY);
        List<UiPayment> uiTableData = payments.stream()
                .map(p -> new UiPayment(p, userTimeZone, isLpnProtected))
                .toList();

        uiResult.setData(uiTableData);

        // An exact count runs only when countRows is Boolean.TRUE; a null or false value takes the
        // estimate branch and avoids the count query.
        if (Boolean.TRUE.equals(filter.getCountRows())) {
            sw.switchTask(TIM_COUNT);
            Long count = logbookPaymentRepository.countPayments(pdms, filter);
            uiResult.setRecordsTotal(count);
            uiResult.setRecordsFiltered(count);
            sw.stop();
        } else {
            // Without a count, the total is estimated from the slice. On the last slice it is the
            // offset plus the rows returned; otherwise it is one past the end of this page, which
            // keeps a further page reachable. Example: offset 50, page size 25, not last, gives
            // 76; a last slice with 10 rows gives 60.
            long recordsShown = filter.getPageable().getOffset();
            long estimatedRecordsTotal = paymentSlice.isLast()
                    ? recordsShown + payments.size()
                    : recordsShown + filter.getPageable().getPageSize() + 1;
            uiResult.setRecordsTotal(estimatedRecordsTotal);
            uiResult.setRecordsFiltered(estimatedRecordsTotal);
            sw.stop();
        }

        var responseBuilder = ResponseEntity.ok();
        // The watch has already been stopped in either branch, so toServerTiming reports every
        // phase that ran, including Count only when it was used.
        if (user.hasRole(UserRole.ROLE_GENERAL_SERVER_MONITOR)) {
            responseBuilder.header(HDR_SERVER_TIMING, sw.toServerTiming());
        }
        return responseBuilder.body(uiResult);
    }

    /**
     * Queues an Excel export of payments for the filter in the raw JSON body. An empty or missing
     * email returns NO_EMAIL and nothing is queued; a whitespace-only address passes this check.
     */
    @Transactional(readOnly = true)
    @PostMapping("payments/export")
    @PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
    public UiBackgroundJobSubmitResult getTransactionHistoryExcel(@RequestBody String jsonParams, KcUser user) throws IOException {
        if (StringUtils.isEmpty(user.email())) {
            return new UiBackgroundJobSubmitResult(UiBackgroundJobSubmitResult.Result.NO_EMAIL);
        }
        var filter = mapper.readValue(jsonParams, PaymentRequest.class);
        // Applies the same LPN search removal as the table endpoint, so the export and the table
        // ignore the same column search.
        if (gdprService.isLpnProtected()) {
            filter.getColumns().stream()
                    .filter(dtc -> Strings.CS.equals("lpn", dtc.getName()))
                    .forEach(col -> col.setSearch(null));
        }
        var pdms = pdmFilterRepo.findBySelector(filter.getPdmSelector());
        filter.setPdmIds(pdms.stream().map(Pdm::getId).toList());
        filter.setUserTimeZone(user.timeZone());
        // The task gets the user, their locale and a filter that already carries the PDM ids and
        // time zone. SUCCESS is returned right after addJob, without waiting for the export.
        backgroundTaskProcessor.addJob(new ExportPaymentsToExcelTask(user, i18n.getUserLocale(), filter));
        return new UiBackgroundJobSubmitResult(UiBackgroundJobSubmitResult.Result.SUCCESS);
    }

    @PostMapping("status")
    @Transactional(readOnly = true)
    public ResponseEntity<DataTableResponse<UiStatusMessageLog>> getStatusJson(@RequestBody StatusRequest filter, KcUser user) {
        // Support users see all status messages. The same flag goes to both findStatus and
        // countStatus, so an exact count covers the same rows the page shows.
        boolean showAllStatusMessages = user.hasRole(UserRole.ROLE_PCON_SUPPORT);
        var sw = new StopWatch("Status");
        sw.start(TIM_PREPARATION);

        var uiResult = new DataTableResponse<UiStatusMessageLog>();
        ZoneId userTimeZone = user.timeZone();
        filter.setUserTimeZone(userTimeZone);
        sw.switchTask(TIM_LOAD_PDMS);
        var pdms = pdmFilterRepo.findBySelector(filter.getPdmSelector());
        filter.setPdmIds(pdms.stream().map(Pdm::getId).toList());

        sw.switchTask(TIM_LOAD_MAIN);
        SimpleSlice<StatusMessage> statusSlice = logbookStatusRepository.findStatus(pdms, filter, showAllStatusMessages);
        List<StatusMessage> statuses = statusSlice.getItems();

        sw.switchTask(TIM_LOAD_LAZY);
        List<UiStatusMessageLog> uiTableData = statuses.stream()
                .map(s -> new UiStatusMessageLog(s, userTimeZone))
                .toList();
        uiResult.setData(uiTableData);

        uiResult.setDraw(filter.getDraw());

        // Uses the same exact-count or estimate logic as payments. Here the watch is stopped once,
        // after either branch.
        if (Boolean.TRUE.equals(filter.getCountRows())) {
            sw.switchTask(TIM_COUNT);
            Long count = logbookStatusRepository.countStatus(pdms, filter, showAllStatusMessages);
            uiResult.setRecordsTotal(count);
            uiResult.setRecordsFiltered(count);
        } else {
            long recordsShown = filter.getPageable().getOffset();
            long estimatedRecordsTotal = statusSlice.isLast()
                    ? recordsShown + statuses.size()
                    : recordsShown + filter.getPageable().getPageSize() + 1;
            uiResult.setRecordsTotal(estimatedRecordsTotal);
            uiResult.setRecordsFiltered(estimatedRecordsTotal);
        }

        sw.stop();
        var responseBuilder = ResponseEntity.ok();
        if (user.hasRole(UserRole.ROLE_GENERAL_SERVER_MONITOR)) {
            responseBuilder.header(HDR_SERVER_TIMING, sw.toServerTiming());
        }
        return responseBuilder.body(uiResult);
    }

    @Transactional(readOnly = true)
    @PostMapping("status/export")
    @PreAuthorize("hasAnyRole('ROLE_PCON_SERVICE')")
    public UiBackgroundJobSubmitResult getStautsHistoryExcel(@RequestBody String jsonParams, KcUser user) throws IOException {
        // A null, empty or whitespace-only email returns NO_EMAIL before the body is parsed.
        if (StringUtils.isBlank(user.email())) {
            return new UiBackgroundJobSubmitResult(UiBackgroundJobSubmitResult.Result.NO_EMAIL);
        }
        var filter = mapper.readValue(jsonParams, StatusRequest.class);
        var pdms = pdmFilterRepo.findBySelector(filter.getPdmSelector());
        filter.setPdmIds(pdms.stream().map(Pdm::getId).toList());
        filter.setUserTimeZone(user.timeZone());
        backgroundTaskProcessor.addJob(new ExportStatusToExcelTask(user, i18n.getUserLocale(), filter));
        return new UiBackgroundJobSubmitResult(UiBackgroundJobSubmitResult.Result.SUCCESS);
    }

    /**
     * Clearing table rows are built like the payment table, without any LPN handling.
     */
    @PostMapping("clearings")
    @Transactional(readOnly = true)
    @PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
    public ResponseEntity<DataTableResponse<UiClearingLog>> getClearingsJson(@RequestBody ClearingRequest filter, KcUser user) {
        var sw = new StopWatch("Clearing");
        sw.start(TIM_PREPARATION);

        var uiResult = new DataTableResponse<UiClearingLog>();
        ZoneId userTimeZone = user.timeZone();
        filter.setUserTimeZone(userTimeZone);

        sw.switchTask(TIM_LOAD_PDMS);
        var pdms = pdmFilterRepo.findBySelector(filter.getPdmSelector());
        filter.setPdmIds(pdms.stream().map(Pdm::getId).toList());
        uiResult.setDraw(filter.getDraw());

        sw.switchTask(TIM_LOAD_MAIN);
        SimpleSlice<Clearing> clearingSlice = logbookClearingRepository.findClearings(pdms, filter);
        List<Clearing> clearings = clearingSlice.getItems();

        sw.switchTask(TIM_LOAD_LAZY);
        List<UiClearingLog> uiTableData = clearings.stream()
                .map(s -> new UiClearingLog(s, userTimeZone))
                .toList();
        uiResult.setData(uiTableData);

        if (Boolean.TRUE.equals(filter.getCountRows())) {
            sw.switchTask(TIM_COUNT);
            Long count = logbookClearingRepository.countClearings(pdms, filter);
            uiResult.setRecordsTotal(count);
            uiResult.setRecordsFiltered(count);
        } else {
            long recordsShown = filter.getPageable().getOffset();
            long estimatedRecordsTotal = clearingSlice.isLast()
                    ? recordsShown + clearings.size()
                    : recordsShown + filter.getPageable().getPageSize() + 1;
            uiResult.setRecordsTotal(estimatedRecordsTotal);
            uiResult.setRecordsFiltered(estimatedRecordsTotal);
        }

        sw.stop();
        var responseBuilder = ResponseEntity.ok();
        if (user.hasRole(UserRole.ROLE_GENERAL_SERVER_MONITOR)) {
            responseBuilder.header(HDR_SERVER_TIMING, sw.toServerTiming());
        }
        return responseBuilder.body(uiResult);
    }

    @Transactional(readOnly = true)
    @PostMapping("clearings/export")
    @PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
    public UiBackgroundJobSubmitResult getClearingsHistoryExcel(@RequestBody ClearingRequest filter, KcUser user) {
        if (StringUtils.isEmpty(user.email())) {
            return new UiBackgroundJobSubmitResult(UiBackgroundJobSubmitResult.Result.NO_EMAIL);
        }
        var pdms = pdmFilterRepo.findBySelector(filter.getPdmSelector());
        filter.setPdmIds(pdms.stream().map(Pdm::getId).toList());
        filter.setUserTimeZone(user.timeZone());
        backgroundTaskProcessor.addJob(new ExportClearingsToExcelTask(user, i18n.getUserLocale(), filter));
        return new UiBackgroundJobSubmitResult(UiBackgroundJobSubmitResult.Result.SUCCESS);
    }

    @Transactional(readOnly = true)
    @GetMapping("clearings/{id}")
    @PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
    public ResponseEntity<UiClearingDetail> getClearingDetail(@PathVariable("id") Long clearingId,
                                                              KcUser user) {
        var clearingOpt = clearingRepo.findById(clearingId);
        if (clearingOpt.isEmpty()) {
            // An unknown id answers 404 with an empty body.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        var c = clearingOpt.get();
        // The access check on the clearing's PDM comes before any further query, so a denied user
        // gets 403 and no clearing data.
        if (securityService.deniedFor(c.getPdm())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // Earlier clearings are looked up with this clearing's own PDM, PDM time and payment type,
        // and are shown together with it in the detail.
        var previousClearings = clearingRepo.find5Before(c.getPdm(), c.getPdmTime(), c.getPaymentType());
        return ResponseEntity.ok(new UiClearingDetail(c, user.timeZone(), previousClearings));
    }

    @PostMapping(value = "events")
    @Transactional(readOnly = true)
    @PreAuthorize("hasRole('ROLE_PCON_SUPPORT')")
    public ResponseEntity<DataTableResponse<Map<String, Object>>> getPdmLogsJson(@RequestBody PdmLogRequest filter, KcUser user) {
        var sw = new StopWatch("Logs");
        var uiResult = new DataTableResponse<Map<String, Object>>();
        sw.start(TIM_PREPARATION);

        filter.setUserTimeZone(user.timeZone());
        uiResult.setDraw(filter.getDraw());

        sw.switchTask(TIM_LOAD_PDMS);
        var pdms = pdmFilterRepo.findBySelector(filter.getPdmSelector());
        filter.setPdmIds(pdms.stream().map(Pdm::getId).toList());

        sw.switchTask(TIM_LOAD_MAIN);
        // This table uses a Spring Data Slice directly; its getContent and isLast feed the rows
        // and the estimate below.
        Slice<PdmLogMessage> logSlice = logbookLogRepository.findPdmLogs(pdms, filter);

        sw.switchTask(TIM_LOAD_LAZY);
        // Log rows are sent as plain maps with the keys pdm, time, level, catalog and text. pdm
        // and catalog carry only the entity ids.
        List<Map<String, Object>> tableData = logSlice.getContent().stream().map(l -> {
            Map<String, Object> uiLog = new HashMap<>();
            uiLog.put("pdm", l.getPdm().getId());
            // The time is converted through i18n instead of with user.timeZone() as in the other
            // tables.
            uiLog.put("time", i18n.toUserLocalDateTime(l.getPdmTime()));
            uiLog.put("level", l.getLevel());
            uiLog.put("catalog", l.getCatalog().getId());
            uiLog.put("text", l.getText());
            return uiLog;
        }).toList();

        uiResult.setData(tableData);

        if (Boolean.TRUE.equals(filter.getCountRows())) {
            sw.switchTask(TIM_COUNT);
            long count = logbookLogRepository.countPdmLogs(pdms, filter);
            uiResult.setRecordsTotal(count);
            uiResult.setRecordsFiltered(count);
        } else {
            long recordsShown = filter.getPageable().getOffset();
            // tableData.size() equals the slice content size, because each log message maps to
            // exactly one row.
            long estimatedRecordsTotal = logSlice.isLast()
                    ? recordsShown + tableData.size()
                    : recordsShown + filter.getPageable().getPageSize() + 1;
            uiResult.setRecordsTotal(estimatedRecordsTotal);
            uiResult.setRecordsFiltered(estimatedRecordsTotal);
        }

        sw.stop();
        var responseBuilder = ResponseEntity.ok();
        if (user.hasRole(UserRole.ROLE_GENERAL_SERVER_MONITOR)) {
            responseBuilder.header(HDR_SERVER_TIMING, sw.toServerTiming());
        }
        return responseBuilder.body(uiResult);
    }

    @GetMapping(value = "events/catalogs")
    @Transactional(readOnly = true)
    @PreAuthorize("hasRole('ROLE_PCON_SUPPORT')")
    public Collection<PdmLogCatalog> getPdmLogCatalogsJson() {
        // Returns all log catalogs, not limited by the user's PDMs or any filter.
        return IterableUtils.toList(catRepo.findAll());
    }

    @PostMapping("events/export")
    @PreAuthorize("hasRole('ROLE_PCON_SUPPORT')")
    @Transactional(readOnly = true)
    public UiBackgroundJobSubmitResult getExcel(@RequestBody PdmLogRequest filter, KcUser user) {
        if (StringUtils.isBlank(user.email())) {
            return new UiBackgroundJobSubmitResult(UiBackgroundJobSubmitResult.Result.NO_EMAIL);
        }
        // Sets the PDM ids but not the user time zone before the filter is handed to the export
        // task.
        var pdms = pdmFilterRepo.findBySelector(filter.getPdmSelector());
        filter.setPdmIds(pdms.stream().map(Pdm::getId).toList());

        backgroundTaskProcessor.addJob(new ExportPdmLogsToExcelTask(user, i18n.getUserLocale(), filter));
        return new UiBackgroundJobSubmitResult(UiBackgroundJobSubmitResult.Result.SUCCESS);
    }
}
