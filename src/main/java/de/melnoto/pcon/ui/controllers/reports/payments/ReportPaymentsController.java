/*
 * Serves payment reports, restricted to ROLE_PCON_ECONOMIST, with each report offered as a JSON
 * endpoint and an xlsx download that share the same calculation. Every endpoint resolves the
 * selected PDMs through PdmFilterRepository, converts the raw request parameters, and hands them
 * to PaymentReportService. The results are then turned into tables or maps for JSON, or written
 * cell by cell into an Apache POI workbook that is streamed to the HTTP response. The interval
 * reports build label and count string tables through TransactionCollectror.histogramTable and a
 * TableFormatter, while the ticket-sale reports read SaleReport and SaleReportByPdm objects
 * directly. Request data lives only in locals, so the injected collaborators are the only state
 * the endpoints share.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.ui.controllers.PdmFilterRepository;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.ui.controller.UiConvertHelper;
import de.melnoto.pcontrol.utils.ExcelExportHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * UI Controller for charts within the payments context
 */
@RestController
@PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
@RequestMapping(path = "/api/pcon/ui/report/payments")
public class ReportPaymentsController {

    /**
     * Resolves the "pdms" selector string into the list of Pdm entities that every report is
     * restricted to; the by-PDM Excel export also uses that list to look up number and area per
     * row.
     */
    private final PdmFilterRepository pdmFilterRepo;
    /**
     * Supplies localized labels, file names, currency symbols and the user's locale for both the
     * JSON tables and the Excel headers.
     */
    private final I18nService i18n;
    /**
     * Does all the aggregation; the controller only prepares arguments and formats what this
     * service returns.
     */
    private final PaymentReportService paymentReportService;

    /**
     * Constructor injection keeps the three collaborators final, so every request handled by this
     * singleton controller shares the same instances.
     */
    public ReportPaymentsController(PdmFilterRepository pdmFilterRepo,
        I18nService i18n,
        PaymentReportService paymentReportService
    ) {
        this.pdmFilterRepo = pdmFilterRepo;
        this.i18n = i18n;
        this.paymentReportService = paymentReportService;
    }

    /**
     * Histogram of payment amounts over time of day, one table per currency: rows are time buckets
     * of timeStep minutes and columns are amount buckets of valueStep, as produced by
     * TimeCurrencyTableFormatter.
     */
    @GetMapping("/interval/amount.json")
    @Transactional(readOnly = true)
    public Map<String, Object> paymentIntervalAmountJson (
        @RequestParam(value = "from", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiFrom,
        @RequestParam(value = "to", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiTo,
        @RequestParam(value = "pdms", required = false) String uiPdmSelector,
        @RequestParam(value = "pt", required = false) Set<Integer> uiPaymentTypes,
        @RequestParam(value = "pr", required = false) Set<Integer> uiPaymentReasons,
        @RequestParam(value = "timeStep", required = true) Integer uiTimeStep,
        @RequestParam(value = "valueStep", required = true) String uiValueStep,
        KcUser user
    ) {
        // prepare arguments
        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
        // The raw integer codes from the "pt" and "pr" parameters are mapped to enum values; both
        // parameters are optional, so the helper receives null when they are absent.
        Collection<PaymentType> paymentTypes = UiConvertHelper.convertPaymentTypes(uiPaymentTypes);
        Collection<PaymentReason> paymentReasons = UiConvertHelper.convertPaymentReasons(uiPaymentReasons);
        // Accepts a decimal comma from localized input, e.g. "0,50" becomes "0.50" and parses to
        // BigDecimal 0.50; any other non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException.
        uiValueStep = uiValueStep.replace(",", ".");
        BigDecimal valueStep = new BigDecimal(uiValueStep);
        // The local date-times from the UI carry no offset, so the user's time zone is needed to
        // turn them into OffsetDateTime bounds that match stored payment times.
        final ZoneId timeZone = user.timeZone();
        OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
        OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);

        // Returns one collector per currency key, because amounts in different currencies cannot
        // share value buckets; a timeStep of 15 becomes Duration PT15M.
        Map<String, TransactionCollectror<LocalTime, BigDecimal>> collectors = paymentReportService.calculateAmount(
            from, to, pdms, paymentTypes, paymentReasons, Duration.of(uiTimeStep, ChronoUnit.MINUTES), valueStep
        );
        // Keyed by currency so the client can render one table per currency; an empty collector
        // map yields an empty "tables" object.
        Map<String, String[][]> uiResultTables = new HashMap<>();
        for (Entry<String, TransactionCollectror<LocalTime, BigDecimal>> entry : collectors.entrySet()) {
            String currency = entry.getKey();
            TransactionCollectror<LocalTime, BigDecimal> collector = entry.getValue();

            // A formatter is created for each currency's table and turns the LocalTime and
            // BigDecimal bucket keys into the header strings of that table.
            TableFormatter<LocalTime, BigDecimal> tableFormatter = new TimeCurrencyTableFormatter(i18n);
            // Row 0 holds column labels and column 0 holds row labels; the other cells are counts
            // as strings, which the Excel export relies on when it parses them back to integers.
            String[][] uiTableData = collector.histogramTable(tableFormatter);
            uiResultTables.put(currency, uiTableData);
        }

        // Wrapping the tables under a single "tables" key gives the JSON response a fixed root
        // attribute.
        return Map.of("tables", uiResultTables);
    }


    /**
     * Excel variant of the amount histogram with identical argument handling; it writes one sheet
     * per currency, named after the currency key, into the response as an xlsx download.
     */
    @GetMapping("/interval/amount.xlsx")
    @Transactional(readOnly = true)
    public void paymentIntervalAmountExcel(
        HttpServletResponse response,
        @RequestParam(value = "from", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiFrom,
        @RequestParam(value = "to", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiTo,
        @RequestParam(value = "pdms", required = false) String uiPdmSelector,
        @RequestParam(value = "pt", required = false) Set<Integer> uiPaymentTypes,
        @RequestParam(value = "pr", required = false) Set<Integer> uiPaymentReasons,
        @RequestParam(value = "timeStep", required = true) Integer uiTimeStep,
        @RequestParam(value = "valueStep", required = true) String uiValueStep,
        KcUser user) throws IOException {
        // prepare arguments
        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
        Collection<PaymentType> paymentTypes = UiConvertHelper.convertPaymentTypes(uiPaymentTypes);
        Collection<PaymentReason> paymentReasons = UiConvertHelper.convertPaymentReasons(uiPaymentReasons);
        uiValueStep = uiValueStep.replace(",", ".");
        BigDecimal valueStep = new BigDecimal(uiValueStep);
        final ZoneId timeZone = user.timeZone();
        OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
        OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);

        Map<String, TransactionCollectror<LocalTime, BigDecimal>> collectors = paymentReportService.calculateAmount(
            from, to, pdms, paymentTypes, paymentReasons, Duration.of(uiTimeStep, ChronoUnit.MINUTES), valueStep
        );

        // The header styles are created through this helper instance, which is why they are
        // created before any sheet is filled.
        ExcelExportHelper eeh = new ExcelExportHelper();
        // try-with-resources closes the workbook after it has been written, including when writing
        // to the response fails with an IOException.
        try (XSSFWorkbook workbook = eeh.createWorkbook()) {
            XSSFCellStyle headerRowCellStyle = eeh.createHeaderRowStyle();
            XSSFCellStyle headerColCellStyle = eeh.createHeaderColStyle();

            // Sheet names come from the currency map keys, so each currency gets its own tab and
            // the names cannot repeat.
            for (String currency : collectors.keySet()) {
                XSSFSheet sheet = workbook.createSheet(currency);

                TableFormatter<LocalTime, BigDecimal> tableFormatter = new TimeCurrencyTableFormatter(i18n);
                TransactionCollectror<LocalTime, BigDecimal> collector = collectors.get(currency);
                String[][] uiTableData = collector.histogramTable(tableFormatter);

                // Copies the string table cell by cell, keeping the same row and column indices,
                // so cell (i, j) in the sheet mirrors uiTableData[i][j].
                for (int i=0; i < uiTableData.length; i++) {
                    XSSFRow row = sheet.createRow(i);
                    for (int j=0; j < uiTableData[i].length; j++) {
                        XSSFCell cell = row.createCell(j);
                        // The first row and first column keep their text labels, styled as header
                        // row or header column, and the corner cell (0,0) stays unstyled; every
                        // inner cell is parsed with Integer.parseInt so the spreadsheet holds real
                        // numbers, which means the formatter must emit plain integer strings there
                        // or a NumberFormatException aborts the export.
                        if (i == 0 || j == 0) {
                            // special row or col
                            if (i == 0 && j != 0) {
                                // top row
                                cell.setCellStyle(headerRowCellStyle);
                            } else if (i != 0 && j == 0) {
                                // left column
                                cell.setCellStyle(headerColCellStyle);
                            }
                            cell.setCellValue(uiTableData[i][j]);
                        } else {
                            // numeric value
                            cell.setCellValue(Integer.parseInt(uiTableData[i][j]));
                        }
                    }
                }

                // Column widths are fitted after all values exist, since fitting earlier would
                // size columns to empty cells.
                ExcelExportHelper.autoFitColums(sheet);
                // Freezing at (1,1) keeps the time labels in column A and the value labels in row
                // 1 visible while scrolling.
                sheet.createFreezePane(1, 1);
            }

            // write document
            ExcelExportHelper.setHttpResponseHeaders(response,
                i18n.getLocalizedMessage("report.payments.intervalAmount.export.filename")
            );
            // Headers are set before the first byte is written because the response cannot change
            // headers once the body is committed.
            workbook.write(response.getOutputStream());
            // Forces the buffered workbook bytes out to the client before the workbook is closed
            // by the try block.
            response.flushBuffer();
        }
    }

    /**
     * Histogram of payment durations over time of day; unlike the amount report it produces a
     * single table rather than one per currency, because durations carry no currency.
     */
    @Transactional(readOnly = true)
    @GetMapping("/interval/duration.json")
    public @ResponseBody String[][] paymentIntervalDurationData(
        @RequestParam(value = "from", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiFrom,
        @RequestParam(value = "to", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiTo,
        @RequestParam(value = "pdms", required = false) String uiPdmSelector,
        @RequestParam(value = "pt", required = false) Set<Integer> uiPaymentTypes,
        @RequestParam(value = "pr", required = false) Set<Integer> uiPaymentReasons,
        @RequestParam(value = "timeStep", required = true) Integer uiTimeStep,
        @RequestParam(value = "durationStep", required = true) Integer uiDurationStep,
        KcUser user) {
        // prepare arguments
        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
        Collection<PaymentType> paymentTypes
            = UiConvertHelper.convertPaymentTypes(uiPaymentTypes);
        Collection<PaymentReason> paymentReasons
            = UiConvertHelper.convertPaymentReasons(uiPaymentReasons);
        Duration timeStep = Duration.of(uiTimeStep, ChronoUnit.MINUTES);
        // Both buckets are given in minutes, e.g. durationStep 10 groups payments into 0–10, 10–20
        // minute ranges as defined by the collector.
        Duration valueStep = Duration.of(uiDurationStep, ChronoUnit.MINUTES);
        final var timeZone = user.timeZone();
        OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
        OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);

        // A single collector is returned here, in contrast to calculateAmount's map keyed by
        // currency.
        TransactionCollectror<LocalTime, Duration> collector = paymentReportService.calculateDuration(from, to, pdms,
            paymentTypes, paymentReasons, timeStep, valueStep);

        final Locale userLocale = i18n.getUserLocale();
        // The duration formatter needs only the user's locale, whereas the currency formatter
        // receives the whole I18nService.
        TableFormatter<LocalTime, Duration> tableFormatter = new TimeDurationTableFormatter(userLocale);
        return collector.histogramTable(tableFormatter);
    }

    /**
     * Excel variant of the duration histogram; it writes the same table as the JSON endpoint into
     * one default-named sheet.
     */
    @Transactional(readOnly = true)
    @GetMapping("/interval/duration.xlsx")
    public void paymentIntervalDurationExcel(
            HttpServletResponse response,
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiFrom,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiTo,
            @RequestParam(value = "pdms", required = false) String uiPdmSelector,
            @RequestParam(value = "pt", required = false) Set<Integer> uiPaymentTypes,
            @RequestParam(value = "pr", required = false) Set<Integer> uiPaymentReasons,
            @RequestParam(value = "timeStep", required = true) Integer uiTimeStep,
            @RequestParam(value = "durationStep", required = true) Integer uiDurationStep,
            KcUser user) throws IOException {
        // prepare arguments
        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
        Collection<PaymentType> paymentTypes
                = UiConvertHelper.convertPaymentTypes(uiPaymentTypes);
        Collection<PaymentReason> paymentReasons
                = UiConvertHelper.convertPaymentReasons(uiPaymentReasons);
        Duration timeStep = Duration.of(uiTimeStep, ChronoUnit.MINUTES);
        Duration valueStep = Duration.of(uiDurationStep, ChronoUnit.MINUTES);
        final var timeZone = user.timeZone();
        OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
        OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);

        TransactionCollectror<LocalTime, Duration> collector = paymentReportService.calculateDuration(from, to, pdms,
                paymentTypes, paymentReasons, timeStep, valueStep);

        final Locale userLocale = i18n.getUserLocale();
        TableFormatter<LocalTime, Duration> tableFormatter = new TimeDurationTableFormatter(userLocale);
        String[][] uiTableData = collector.histogramTable(tableFormatter);

        ExcelExportHelper eeh = new ExcelExportHelper();
        try (XSSFWorkbook workbook = eeh.createWorkbook()) {
            XSSFCellStyle headerRowCellStyle = eeh.createHeaderRowStyle();
            XSSFCellStyle headerColCellStyle = eeh.createHeaderColStyle();
            // Only one sheet is needed because the duration report has no per-currency split.
            XSSFSheet sheet = workbook.createSheet();

            for (int i=0; i < uiTableData.length; i++) {
                XSSFRow row = sheet.createRow(i);
                for (int j=0; j < uiTableData[i].length; j++) {
                    XSSFCell cell = row.createCell(j);

                    // Same layout rule as the amount export: the first row and column stay text
                    // with header styles, and inner cells must parse as integers.
                    if (i == 0 || j == 0) {
                        // special row or col
                        if (i == 0 && j != 0) {
                            // top row
                            cell.setCellStyle(headerRowCellStyle);
                        } else if (i != 0 && j == 0) {
                            // left column
                            cell.setCellStyle(headerColCellStyle);
                        }
                        cell.setCellValue(uiTableData[i][j]);
                    } else {
                        // numeric value
                        cell.setCellValue(Integer.parseInt(uiTableData[i][j]));
                    }
                }
            }

            ExcelExportHelper.autoFitColums(sheet);
            sheet.createFreezePane(1, 1);

            // write document
            ExcelExportHelper.setHttpResponseHeaders(response,
                    i18n.getLocalizedMessage("report.payments.intervalDuration.export.filename")
            );
            // Header setup must precede this write for the download file name to apply.
            workbook.write(response.getOutputStream());
            response.flushBuffer();
        }
    }

    /**
     * Creates a JSON report of ticket sales per hour, grouped by the chosen category.
     * The constructed JSON holds the root attributes "header", "currencies", "categories",
     * "mainRows", "sideRows", "maxTicketCount" and "footer".
     */
    @Transactional(readOnly = true)
    @GetMapping("ticket-sale.json")
    public Map<String, Object> paymentTickeySaleJson(
        @RequestParam(value = "from", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiFrom,
        @RequestParam(value = "to", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiTo,
        @RequestParam(value = "pdms", required = false) String uiPdmSelector,
        @RequestParam(value = "grouping", required = true) String uiGroupingName
    ) {
        // Both flags are fixed to true here, so hours and categories without any sales are still
        // returned and the table keeps a fixed shape.
        boolean showEmptyHours = true;
        boolean showEmptyCategories = true;

        // A null or empty selector is resolved by the repository; the resulting list is the only
        // PDM filter passed to calculateSales.
        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
        // Truncate the 'from' argument
        uiFrom = UiConvertHelper.truncateFrom(uiFrom);
        // The grouping parameter picks the SaleReportRowCategory class that decides how sales are
        // bucketed into rows, e.g. "YEAR-MONTH" gives one row per year and month.
        SaleReport reportData = paymentReportService.calculateSales(uiFrom, uiTo, pdms,
            stringToRowCategory(uiGroupingName));

        // Create chart table
        Map<String, Object> result = new HashMap<>();

        // Extract header, in fact the used hours
        List<String> uiLabels = new LinkedList<>();
        // calculateUsedHours is called again for each section below with the same flag; header,
        // main rows and footer line up only because every call returns the hours in the same
        // order.
        for (Integer hour : reportData.calculateUsedHours(showEmptyHours)) {
            uiLabels.add(Integer.toString(hour));
        }

        // Extract the used currencies
        List<String> uiCurrencies = new LinkedList<>(reportData.getCurrencies());

        // Extract table data
        List<List<BigDecimal>> uiResultTable = new LinkedList<>();
        // Each main row holds one ticket count per used hour, so row k column h matches category k
        // and header label h.
        for (SaleReportRowCategory category : reportData.getCategories(showEmptyCategories)) {
            List<BigDecimal> uiRow = new LinkedList<>();
            // Counts are wrapped as BigDecimal only so that every table in the response shares one
            // numeric element type.
            for (Integer hour : reportData.calculateUsedHours(showEmptyHours)) {
                int ticketCount = reportData.getTicketCount(category, hour);
                uiRow.add(new BigDecimal(ticketCount));
            }
            uiResultTable.add(uiRow);
        }

        // Extract the category description field for display
        List<String> uiCategoryLabels = new LinkedList<>();
        for (SaleReportRowCategory category : reportData.getCategories(showEmptyCategories)) {
            uiCategoryLabels.add(category.toLocaleString(i18n.getUserLocale()));
        }

        // Compile summery table, which holds the amount of sold tickets in all hours and
        // the total sum of sales in each currency

        List<List<BigDecimal>> uiSideRowsTable = new LinkedList<>(); // each row is a List of value that belong to the side rows

        // Side rows follow the same category order as mainRows and categories; each starts with
        // the category's total ticket count, followed by one sales value per currency in
        // uiCurrencies order.
        for (SaleReportRowCategory category : reportData.getCategories(showEmptyCategories)) {
            // New row in table for current category
            List<BigDecimal> uiRow = new LinkedList<>();
            // Sum of all tickets sold in that category
            int soldCount = 0;
            for (Integer hour : reportData.calculateUsedHours(showEmptyHours)) {
                int ticketCount = reportData.getTicketCount(category, hour);
                soldCount = soldCount + ticketCount;
            }
            uiRow.add(new BigDecimal(soldCount));
            // Sales in all currencies of a category
            for (String currency : uiCurrencies) {
                BigDecimal soldValue = reportData.getTicketValue(category, currency);
                // A value that compares equal to zero but has a different scale, such as 0.00, is
                // replaced by BigDecimal.ZERO, so empty sales always serialize as 0.
                if (BigDecimal.ZERO.compareTo(soldValue) != 0) {
                    uiRow.add(soldValue);
                } else {
                    uiRow.add(BigDecimal.ZERO);
                }
            }
            uiSideRowsTable.add(uiRow);
        }

        // Summary row sold per hour, total sold count and total sales per currency
        List<BigDecimal> uiSoldSummary = new LinkedList<>();
        // The footer lists the per-hour totals across all categories, then the grand total, then
        // one sales sum per currency; with hours 8 and 9 holding 3 and 5 tickets and one currency,
        // it reads [3, 5, 8, value].
        int totalSoldCount = 0;
        for (Integer hour : reportData.calculateUsedHours(showEmptyHours)) {
            int count = reportData.getTicketCount(hour);
            uiSoldSummary.add(new BigDecimal(count));
            totalSoldCount += count;
        }
        // The grand total is appended after the hourly entries, so its footer position equals the
        // number of used hours.
        uiSoldSummary.add(new BigDecimal(totalSoldCount));

        // Total sales of all tickets in each currency
        for (String cs : reportData.getCurrencies()) {
            uiSoldSummary.add(reportData.getTicketValue(cs));
        }

        result.put("header", uiLabels);
        result.put("currencies", uiCurrencies);
        result.put("categories", uiCategoryLabels);
        result.put("mainRows", uiResultTable); // Numbers of tickets of each hour per category
        result.put("sideRows", uiSideRowsTable); //Sum and sales of each category
        // Supplied separately so the client can scale its chart without scanning mainRows itself.
        result.put("maxTicketCount", reportData.getMaxTicketCount());
        result.put("footer", uiSoldSummary);

        return result;
    }

    /**
     * Creates an Excel document of ticket sales per hour, grouped by the chosen category.
     * The document has the same contents as the JSON API.
     */
    @Transactional(readOnly = true)
    @GetMapping("ticket-sale.xlsx")
    public void paymentTicketSaleExcel(
        HttpServletResponse response,
        @RequestParam(value = "from", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiFrom,
        @RequestParam(value = "to", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiTo,
        @RequestParam(value = "pdms", required = false) String uiPdmSelector,
        @RequestParam(value = "grouping", required = true) String uiGroupingName) throws IOException {

        // Same fixed flags as the JSON variant, which keeps the workbook layout identical to the
        // JSON tables.
        boolean showEmptyHours = true;
        boolean showEmptyCategories = true;

        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);

        // Truncate the 'from' argument
        uiFrom = UiConvertHelper.truncateFrom(uiFrom);
        // The grouping string is resolved exactly as in the JSON variant, and unknown names fall
        // back to year-week.
        SaleReport reportData = paymentReportService.calculateSales(uiFrom, uiTo, pdms,
            stringToRowCategory(uiGroupingName));

        ExcelExportHelper eeh = new ExcelExportHelper();
        try (XSSFWorkbook workbook = eeh.createWorkbook()) {
            XSSFCellStyle headerRowCellStyle = eeh.createHeaderRowStyle();
            XSSFCellStyle headerColCellStyle = eeh.createHeaderColStyle();
            XSSFSheet sheet = workbook.createSheet();

            // rowNr and cellNr are post-incremented on each create, so after creating a row rowNr
            // already equals that row's 1-based Excel row number, which the SUM formulas below
            // rely on.
            int rowNr = 0;
            int cellNr = 0;

            // Header row
            Row row = sheet.createRow(rowNr++);
            // corner cell
            Cell cell = row.createCell(cellNr++);

            // Localized header label of the chosen grouping
            String statLocalizedName =
              i18n.getLocalizedMessage("report.transaction.tourist.grouping." + uiGroupingName.toLowerCase());
            // The corner cell names the chosen grouping; the message key is built from the
            // lower-cased parameter, e.g. "YEAR-WEEK" gives
            // "report.transaction.tourist.grouping.year-week".
            cell.setCellValue(
              i18n.getLocalizedMessage("report.transaction.tourist.table.cornerCell", statLocalizedName)
            );
            cell.setCellStyle(headerRowCellStyle);
            // hours header
            for (Integer hour : reportData.calculateUsedHours(showEmptyHours)) {
                // Hours are written as numeric header cells starting at column B, directly after
                // the corner cell.
                cell = row.createCell(cellNr++);
                cell.setCellValue(hour);
                cell.setCellStyle(headerRowCellStyle);
            }
            // sold tickets header
            cell = row.createCell(cellNr++);
            cell.setCellValue(i18n.getLocalizedMessage("report.transaction.tourist.tickets"));
            cell.setCellStyle(headerRowCellStyle);
            // currency headers
            for (String currency : reportData.getCurrencies()) {
                cell = row.createCell(cellNr++);
                // Currency columns follow the ticket-count column in getCurrencies order and show
                // the localized symbol rather than the code.
                cell.setCellValue(i18n.getCurrencySymbol(currency));
                cell.setCellStyle(headerRowCellStyle);
            }

            // categories and ticket counts
            for (SaleReportRowCategory category : reportData.getCategories(showEmptyCategories)) {
                // cellNr is reset for each category row, while rowNr keeps counting across rows.
                row = sheet.createRow(rowNr++);
                cellNr = 0;
                // category column
                cell = row.createCell(cellNr++);
                cell.setCellValue(category.toLocaleString(i18n.getUserLocale()));
                cell.setCellStyle(headerColCellStyle);
                // ticket counts for each hour
                for (Integer hour : reportData.calculateUsedHours(showEmptyHours)) {
                    cell = row.createCell(cellNr++);
                    int ticketCount = reportData.getTicketCount(category, hour);
                    // Zero counts are left blank so the sheet highlights the hours with sales, and
                    // SUM ignores blank cells.
                    if (ticketCount == 0) {
                        cell.setBlank();
                    } else {
                        cell.setCellValue(ticketCount);
                    }
                }
                // sold count
                int hourCount = reportData.getHighestHour() - reportData.getLowestHour() + 1;
                // The row total sums from column B to the column whose 0-based index equals
                // hourCount; with lowest hour 6 and highest 21, hourCount is 16,
                // convertNumToColString(16) is "Q", and the first category row (Excel row 2) gets
                // SUM(B2:Q2).
                cell = row.createCell(cellNr++, CellType.FORMULA);
                // rowNr here is already the 1-based Excel number of the current row because of the
                // earlier post-increment.
                String formula = String.format("SUM(B%d:%s%d)", rowNr, CellReference.convertNumToColString(hourCount), rowNr);
                cell.setCellFormula(formula);
                // sold values
                for (String currency : reportData.getCurrencies()) {
                    cell = row.createCell(cellNr++);
                    cell.setCellValue(reportData.getTicketValue(category, currency).doubleValue());
                }
            }

            // summary row
            int lastCellNum = row.getLastCellNum(); // includes the trailing columns
            // lastCellNum was read from the last category row, or the header row when there are no
            // categories; getLastCellNum is one past the last cell index, so the loop below covers
            // every column after the label column.
            row = sheet.createRow(rowNr++);
            cellNr = 0;
            cell = row.createCell(cellNr++);
            cell.setCellValue(i18n.getLocalizedMessage("global.label.total"));
            cell.setCellStyle(headerColCellStyle);
            // Each summary cell sums its column from Excel row 2, the first category row, to rowNr
            // - 1, the last category row; with three categories, rowNr is 5 here and column B gets
            // SUM(B2:B4).
            for (; cellNr < lastCellNum; cellNr++) {
                String colRef = CellReference.convertNumToColString(cellNr);
                cell = row.createCell(cellNr, CellType.FORMULA);
                cell.setCellFormula(
                    String.format("SUM(%s%d:%s%d)", colRef, 2, colRef, rowNr - 1)
                );
            }

            // Evaluate all formulas
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            // evaluateAll runs first so the formula cells hold computed results in the written
            // file and when the columns are fitted.
            ExcelExportHelper.autoFitColums(sheet);
            sheet.createFreezePane(1,  1);

            // write document
            ExcelExportHelper.setHttpResponseHeaders(response,
                i18n.getLocalizedMessage("report.payments.ticketSale.export.filename")
            );
            workbook.write(response.getOutputStream());
            response.flushBuffer();
        }
    }

    /**
     * Creates a JSON report of sales at each PDM.
     * The constructed JSON will hold 2 root attributes:
     *  - "headers": an array of table header labels.
     *  - "rows": an array of data rows. Each row is an object with attributes:
     *            "pdmId", "year", "week" and "data". "data" is an array of values
     *            thats aligns to the header entries.
     */
    @Transactional(readOnly = true)
    @GetMapping("ticket-sale-pdm.json")
    public @ResponseBody Map<String, Object> paymentTicketSaleByPdmJson(
        @RequestParam(value = "from", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiFrom,
        @RequestParam(value = "to", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiTo,
        @RequestParam(value = "pdms", required = false) String uiPdmSelector
    ) {
        // Unlike the ticket-sale endpoints, from is passed through without truncateFrom and
        // without any time-zone conversion.
        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
        SaleReportByPdm reportData = this.paymentReportService.calculateSalesByPdm(uiFrom, uiTo, pdms);

        // Create chart table
        HashMap<String, Object> result = new HashMap<>();
        // Extract header
        result.put("headers", reportData.colHeaders());
        // Extract table data
        result.put("rows", reportData.tableData());

        // The row objects are returned unsorted, in the order calculateSalesByPdm produced them;
        // only the Excel export sorts.
        return result;
    }

    /**
     * Creates an Excel document of sales at each PDM.
     * The document has the same contents as the JSON API.
     */
    @Transactional(readOnly = true)
    @GetMapping("ticket-sale-pdm.xlsx")
    public void paymentTicketSaleByPdmExcel(
        HttpServletResponse response,
        @RequestParam(value = "from", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiFrom,
        @RequestParam(value = "to", required = false) @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime uiTo,
        @RequestParam(value = "pdms", required = false) String uiPdmSelector
    ) throws IOException {
        // The same PDM list is used for the calculation, the lookup map and the per-row number and
        // area lookups below.
        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);

        SaleReportByPdm reportData = paymentReportService.calculateSalesByPdm(uiFrom, uiTo, pdms);
        // Keyed by PDM id for the comparators; Collectors.toMap throws IllegalStateException if
        // two PDMs share an id.
        Map<Integer, Pdm> pdmMap = pdms.stream().collect(Collectors.toMap(Pdm::getId, Function.identity()));

        // Rows are ordered by the area id of the PDM's zone, then by PDM number, then by the
        // header's time comparator, so each area's PDMs appear together in number order with their
        // periods in sequence.
        Comparator<SaleReportByPdmReportRow> cmpPdmAreaId = Comparator.comparing(
            (row) -> pdmMap.get(row.getPdmId()),
            (a, b) -> Integer.compare(a.getZone().getArea().getId(), b.getZone().getArea().getId())
        );
        Comparator<SaleReportByPdmReportRow> cmpPdmNumber = Comparator.comparing(
            (row) -> pdmMap.get(row.getPdmId()),
            (a, b) -> Integer.compare(a.getNumber(), b.getNumber())
        );

        Comparator<SaleReportByPdmReportRow> rowComparator = cmpPdmAreaId.thenComparing(cmpPdmNumber)
            .thenComparing(SaleReportByPdmReportRowHeader.timeComparator);

        ExcelExportHelper eeh = new ExcelExportHelper();
        try (XSSFWorkbook workbook = eeh.createWorkbook()) {
            XSSFCellStyle headerRowCellStyle = eeh.createHeaderRowStyle();
            XSSFCellStyle headerColCellStyle = eeh.createHeaderColStyle();
            // Un-bolding the font affects every cell using this style object, which in this sheet
            // is only the week column.
            headerColCellStyle.getFont().setBold(false);
            XSSFSheet sheet = workbook.createSheet("PSA_Bezahlungsvorgänge_Anzahl");

            int rowNr = 0;
            int cellNr = 0;

            // Header row: fixed columns (PDM Number, GAC, Year, Week)
            Row row = sheet.createRow(rowNr++);
            // The first four columns are fixed; the hour columns from colHeaders follow, and every
            // data row must therefore start with the same four values.
            List<String> fixedColLabels = List.of(
                i18n.getLocalizedMessage("comp.table.header.label.pdmNumber"),
                i18n.getLocalizedMessage("comp.table.header.label.gac"),
                i18n.getLocalizedMessage("comp.table.header.label.year"),
                i18n.getLocalizedMessage("comp.table.header.label.week")
            );
            for (String label : fixedColLabels) {
                Cell cell = row.createCell(cellNr++, CellType.STRING);
                cell.setCellValue(label);
                cell.setCellStyle(headerRowCellStyle);
            }
            // hours header
            for (Integer hour : reportData.colHeaders()) {
                Cell cell = row.createCell(cellNr++, CellType.NUMERIC);
                cell.setCellValue(hour);
                cell.setCellStyle(headerRowCellStyle);
            }

            // data rows
            for (SaleReportByPdmReportRow dataRow : reportData.tableData().stream().sorted(rowComparator).collect(Collectors.toList())) {
                // Rows are written in rowComparator order, not in the order tableData returned
                // them.
                cellNr = 0;
                row = sheet.createRow(rowNr++);

                // A PDM that cannot be found leaves the Optional empty, and the number and area
                // cells then fall back to -1.
                Optional<Pdm> pdm = pdms.stream().filter(p -> dataRow.getPdmId() == p.getId()).findAny();
                // PDM Number column
                Cell cell = row.createCell(cellNr++, CellType.NUMERIC);
                // Writing -1 instead of leaving a gap keeps every data row at the same column
                // count as the header.
                cell.setCellValue(pdm.map(Pdm::getNumber).orElse(-1));
                // GAC (Area) column
                cell = row.createCell(cellNr++, CellType.NUMERIC);
                cell.setCellValue(pdm.map(p -> p.getZone().getArea().getId()).orElse(-1));
                cell = row.createCell(cellNr++, CellType.NUMERIC);
                cell.setCellValue(dataRow.getYear());
                cell = row.createCell(cellNr++, CellType.NUMERIC);
                cell.setCellValue(dataRow.getWeek());
                // The week cell is the last fixed column and gets the non-bold header column
                // style; the other fixed cells stay unstyled.
                cell.setCellStyle(headerColCellStyle);
                // ticket amounts for each hour
                for (Integer val : dataRow.getData()) {
                    cell = row.createCell(cellNr++, CellType.NUMERIC);
                    cell.setCellValue(val);
                }
            }

            // Fitting runs after all rows exist so widths account for every value.
            ExcelExportHelper.autoFitColums(sheet);
            // Freezing at (1,1) keeps the header row and the PDM number column visible while
            // scrolling.
            sheet.createFreezePane(1,  1);

            // write document
            ExcelExportHelper.setHttpResponseHeaders(response,
                i18n.getLocalizedMessage("report.payments.ticketSaleByPdm.export.filename")
            );
            workbook.write(response.getOutputStream());
            response.flushBuffer();
        }
    }

    /**
     * Takes a string and convert it into its corresponding
     * class extending SaleReportRowCategory interface.
     */
    private Class<? extends SaleReportRowCategory> stringToRowCategory(String uiCategoryName)
    {
        // Maps the grouping parameter to the class that the report service uses to bucket sales
        // into rows; only exact uppercase names match.
        Class<? extends SaleReportRowCategory> rowGroupingClass;
        switch(uiCategoryName) {
            case "YEAR-WEEK":
                rowGroupingClass = SaleReportRowCategoryYearWeek.class;
                break;
            case "YEAR-MONTH":
                rowGroupingClass = SaleReportRowCategoryYearMonth.class;
                break;
            case "YEAR-QUARTER":
                rowGroupingClass = SaleReportRowCategoryYearQuater.class;
                break;
            case "QUARTER-DOW":
                rowGroupingClass = SaleReportRowCategoryQuaterDow.class;
                break;
            // Any unrecognized name, including a lowercase spelling of a valid one, falls back to
            // year-week grouping instead of failing the request.
            default:
                // defaults to year week grouping
                rowGroupingClass = SaleReportRowCategoryYearWeek.class;
                break;
        }
        return rowGroupingClass;
    }

}
