/*
 * Serves a report of bonus-carrying payments from the last 60 days in two forms: JSON rows and a
 * downloadable xlsx workbook. Both endpoints follow the same steps. They take the caller's areas
 * from SecurityService and set the search start to midnight 60 days back. They then call the
 * repository query with the LPN filter only when GdprService allows LPNs. Times are converted into
 * the user's time zone, and LPNs are blanked when GdprService reports them as protected. The JSON
 * path maps each payment to UiBonusHistoryRow, while the Excel path groups payments by currency
 * into one sheet each.
 */
package de.melnoto.pcon.ui.controllers.reports.bonus;

import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.gdpr.GdprService;
import de.melnoto.pcon.core.services.pdm_in.MessageParserHelper;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.ExcelExportHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@PreAuthorize("hasRole('ROLE_PCON_BONUS_MANAGE')")
@RequestMapping(path = "/api/pcon/ui/report/bonus")
public class ReportBonusController {

    @Autowired
    private ReportBonusRepository reportBonusRepo;

    @Autowired
    private SecurityService securityService;

    @Autowired
    private I18nService i18n;

    @Autowired
    private GdprService gdprService;

    /**
     * Wraps the parsed value in % wildcards for the repository's LIKE filter. If parsing yields
     * null, defaultString turns it into an empty string, so the pattern becomes "%%", which
     * matches every non-null lpn.
     */
    private String normalizeLpnToEmptyString(String lpn) {
        return "%" + StringUtils.defaultString(MessageParserHelper.parseLcn(lpn)) + "%";
    }

    @GetMapping("history.json")
    @Transactional(readOnly = true)
    public List<UiBonusHistoryRow> historyJson(@RequestParam(name = "lpn", defaultValue = "") String uiLpn,
                                               Authentication authentication) {
        List<Area> areas = securityService.findAreas();
        // load dates from last 60 days
        OffsetDateTime timeSearchStart = OffsetDateTime.now().minusDays(60).truncatedTo(ChronoUnit.DAYS);
        // Read once and applied to every row, so all rows in one response are blanked or shown
        // alike.
        boolean isLpnProtected = gdprService.isLpnProtected();
        ZoneId timeZone = i18n.userTimeZoneId();
        List<PaymentTransaction> payments;
        // When LPNs are not allowed, the lpn request parameter is ignored entirely and no LPN
        // filter is applied.
        if (gdprService.isLpnAllowed())
            payments = reportBonusRepo.findPaymentWithBonuses(timeSearchStart, areas, normalizeLpnToEmptyString(uiLpn));
        else
            payments = reportBonusRepo.findPaymentWithBonuses(timeSearchStart, areas);
        return payments.stream()
                .map(pt -> new UiBonusHistoryRow(pt, timeZone, isLpnProtected))
                .toList();
    }

    @Transactional(readOnly = true)
    @GetMapping("history.xlsx")
    public void historyExcel(HttpServletResponse response,
                             @RequestParam(name = "lpn", defaultValue = "") String uiLpn) throws IOException {
        List<Area> areas = securityService.findAreas();
        // load dates from last 60 days
        OffsetDateTime timeSearchStart = OffsetDateTime.now().minusDays(60).truncatedTo(ChronoUnit.DAYS);
        ZoneId timeZone = i18n.userTimeZoneId();
        List<PaymentTransaction> reportData = gdprService.isLpnAllowed()
                ? reportBonusRepo.findPaymentWithBonuses(timeSearchStart, areas, normalizeLpnToEmptyString(uiLpn))
                : reportBonusRepo.findPaymentWithBonuses(timeSearchStart, areas);
        // groupingBy builds a list of payments per currency code; a payment with a null currency
        // would make it throw a NullPointerException.
        Map<String, List<PaymentTransaction>> excelData = reportData.stream().collect(Collectors.groupingBy(PaymentTransaction::getCurrency));

        ExcelExportHelper eeh = new ExcelExportHelper();
        try (XSSFWorkbook workbook = eeh.createWorkbook()) {

            // A single style built from a localized pattern is shared by both date-time cells of
            // every row.
            XSSFCellStyle csDate = eeh.createDateTimeStyle(i18n.getLocalizedMessage("excel.format.datetime.short.minutes"));

            boolean isLpnProtected = gdprService.isLpnProtected();

            // add sheets - one per currency, most rows first
            List<String> orderedCurrencies = excelData.keySet().stream()
                    .sorted((s1, s2) -> excelData.get(s2).size() - excelData.get(s1).size())
                    .toList();

            // The comparator subtracts list sizes to sort in descending order, so 40 EUR payments
            // come before 3 CHF payments. Currencies with equal counts keep the map's unspecified
            // iteration order.
            for (String currency : orderedCurrencies) {
                // create and prepare sheet
                XSSFSheet sheet = eeh.addSheet(currency);
                // header row
                eeh.addHeaderRow(
                        i18n.getLocalizedMessage("comp.table.header.label.gac"),
                        i18n.getLocalizedMessage("comp.table.header.label.pdmNumber"),
                        i18n.getLocalizedMessage("comp.table.header.label.pdmName"),
                        i18n.getLocalizedMessage("comp.table.header.label.licensePlate"),
                        i18n.getLocalizedMessage("comp.table.header.label.datePdm"),
                        i18n.getLocalizedMessage("comp.table.header.label.parkEnd"),
                        i18n.getLocalizedMessage("comp.table.header.label.payedTime"),
                        i18n.getLocalizedMessage("comp.table.header.label.bonusTime")
                );
                // addRow and addCell take no sheet argument, so they write to the helper's current
                // sheet. The eight cells must stay in the same order as the header labels above.
                for (PaymentTransaction pay : excelData.get(currency)) {
                    eeh.addRow();
                    eeh.addCell().setCellValue(pay.getId().getPdm().getZone().getArea().getName());
                    // Written as a number, so the cell holds the PDM number, unlike the JSON row,
                    // which carries the PDM id.
                    eeh.addCell().setCellValue(pay.getId().getPdm().getNumber().intValue());
                    eeh.addCell().setCellValue(pay.getId().getPdm().getName());
                    eeh.addCell().setCellValue(isLpnProtected ? "" : pay.getLpn());
                    eeh.addCell(csDate, pay.getId().getPdmTime().toZonedDateTime()
                            .withZoneSameInstant(timeZone).toLocalDateTime());

                    eeh.addCell(csDate, pay.getParkEndTime().toZonedDateTime()
                            .withZoneSameInstant(timeZone).toLocalDateTime());
                    // Computed from the original instants rather than the converted local times,
                    // so a clock change between start and end does not shift the minute count.
                    eeh.addCell().setCellValue(Duration.between(pay.getId().getPdmTime(), pay.getParkEndTime()).toMinutes());
                    // Only the first bonus in the list is shown, in whole minutes.
                    eeh.addCell().setCellValue(pay.getBonus().get(0).getDuration().toMinutes());
                }

                // Runs after all rows are written so the column widths fit the data, not just the
                // header.
                ExcelExportHelper.autoFitColums(sheet);
            }

            // if our document ist empty, add a default sheet
            if (workbook.getNumberOfSheets() == 0) {
                // Without any payments no currency sheet exists, so a placeholder sheet keeps the
                // file from having zero sheets.
                workbook.createSheet(i18n.getLocalizedMessage("excel.emptySheetName"));
            }

            // output file
            ExcelExportHelper.setHttpResponseHeaders(
                    response, i18n.getLocalizedMessage("report.bonus.history.export.filename"));
            // Headers are set before the body is written. flushBuffer commits the response, and
            // the try block then closes the workbook.
            workbook.write(response.getOutputStream());
            response.flushBuffer();
        }
    }

}
