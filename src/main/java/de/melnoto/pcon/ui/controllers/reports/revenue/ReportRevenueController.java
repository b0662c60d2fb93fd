/*
 * Serves the revenue reports of the economist UI, each as a JSON endpoint and a matching xlsx
 * download: by PDM, end of day, summary, payment type, cash box level and period. Every handler
 * resolves the optional pdms selector through PdmFilterRepository and, where it takes a time
 * range, turns the from/to local times into offset timestamps using the caller's time zone and
 * converts the pt/pr integer codes into enum collections. It then asks RevenueReportService or
 * CashBoxMonitorService for rows. JSON handlers return those rows, mapped to UI objects where
 * needed. Excel handlers build a workbook through one ExcelExportHelper per request, whose
 * addSheet, addRow and addCell calls append in order, so the sheet layout follows the order of
 * those calls; five of the six exports put one currency per sheet.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import static de.melnoto.pcontrol.ui.controller.UiConvertHelper.convertPaymentReasons;
import static de.melnoto.pcontrol.ui.controller.UiConvertHelper.convertPaymentTypes;
import static de.melnoto.pcontrol.utils.ExcelExportHelper.autoFitColums;
import static de.melnoto.pcontrol.utils.ExcelExportHelper.setHttpResponseHeaders;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.core.cash_box.CashBoxMonitorService;
import de.melnoto.pcon.model.CashBoxLevel;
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint below inherits the class-level role check, so callers without ROLE_PCON_ECONOMIST
 * are refused before any handler runs; the mapping paths are relative to the class's base path.
 */
@RestController
@PreAuthorize("hasRole('ROLE_PCON_ECONOMIST')")
@RequestMapping(path = "/api/pcon/ui/report/revenue")
public class ReportRevenueController {

	/**
	 * Turns the raw pdms request parameter into the PDM entities every report is limited to; an
	 * empty result short-circuits most handlers.
	 */
	private final PdmFilterRepository pdmFilterRepo;
	/**
	 * Source of the rows for the by-PDM, end-of-day, summary, payment-type and period reports.
	 */
	private final RevenueReportService revenueReportRepo;
	/**
	 * Supplies the cash box levels; used only by the two cash-box-level endpoints.
	 */
	private final CashBoxMonitorService cashBoxLevelService;
	/**
	 * Resolves message keys, enum labels, currency symbols and the user's locale for the headers,
	 * labels and file names written to the exports.
	 */
	private final I18nService i18n;

	/**
	 * Spring injects all four collaborators here; the fields are final, so each is set exactly
	 * once.
	 */
	public ReportRevenueController(
			PdmFilterRepository pdmFilterRepo,
			RevenueReportService revenueReportRepo,
			CashBoxMonitorService cashBoxLevelService,
			I18nService i18n
	) {
		this.pdmFilterRepo = pdmFilterRepo;
		this.revenueReportRepo = revenueReportRepo;
		this.cashBoxLevelService = cashBoxLevelService;
		this.i18n = i18n;
	}

	/* BY PDM */

	@Transactional(readOnly = true)
	@GetMapping("pdm.json")
	public UiRevenueByPdmReport byPdmJson(
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			@RequestParam("from")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiFrom,
			@RequestParam("to")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiTo,
			@RequestParam(value = "pt", required = false) List<Integer> uiPaymentTypes,
			@RequestParam(value = "pr", required = false) List<Integer> uiPaymentReasons,
			KcUser user
	) {

		// The empty check comes before any conversion, so a selector matching no PDM answers with
		// an empty report without reading the time or enum parameters.
		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		if (pdms.isEmpty()) {
			return UiRevenueByPdmReport.empty();
		}

		Collection<PaymentType> paymentTypes = convertPaymentTypes(uiPaymentTypes);
		Collection<PaymentReason> paymentReasons = convertPaymentReasons(uiPaymentReasons);
		ZoneId timeZone = user.timeZone();

		// The user's zone is handed to both conversions, so the service receives offset timestamps
		// for the wall-clock bounds the user picked.
		OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
		OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);
		return fetchRevenueByPdmData(pdms, from, to, paymentReasons, paymentTypes);
	}

	/**
	 * Writes the by-PDM revenue as an xlsx download with one sheet per currency and the columns
	 * PDM number, PDM name, area name and amount.
	 */
	@Transactional(readOnly = true)
	@GetMapping("pdm.xlsx")
	public void byPdmExcel(
			HttpServletResponse response,
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			@RequestParam("from")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiFrom,
			@RequestParam("to")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiTo,
			@RequestParam(value = "pt", required = false) List<Integer> uiPaymentTypes,
			@RequestParam(value = "pr", required = false) List<Integer> uiPaymentReasons,
			KcUser user
	) throws IOException {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		Collection<PaymentType> paymentTypes = convertPaymentTypes(uiPaymentTypes);
		Collection<PaymentReason> paymentReasons = convertPaymentReasons(uiPaymentReasons);

		ZoneId timeZone = user.timeZone();
		OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
		OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);
		// With no PDM the handler returns before touching the response, so this method writes no
		// body and sets no headers.
		if (pdms.isEmpty()) {
			return;
		}
		List<RevenueByPdmDto> reportData = revenueReportRepo.byPdm(pdms, from, to, paymentReasons, paymentTypes);
		// Rows are split by currency string so amounts in different currencies never share a sheet
		// or column.
		Map<String, List<RevenueByPdmDto>> excelData = reportData.stream()
				.collect(Collectors.groupingBy(RevenueByPdmDto::getCurrency));
		ExcelExportHelper eeh = new ExcelExportHelper();
		// try-with-resources closes the workbook after it has been streamed, also when writing to
		// the client throws.
		try (XSSFWorkbook workbook = eeh.createWorkbook()) {
			// Sorting by descending list size puts the currency with the most rows on the first
			// sheet; e.g. EUR with 12 rows and CHF with 3 gives EUR then CHF. Ties keep the key
			// order of the grouping map.
			List<String> orderedCurrencies = excelData.keySet().stream()
					.sorted((s1, s2) -> excelData.get(s2).size() - excelData.get(s1).size())
					.toList();
			for (String currency : orderedCurrencies) {
				XSSFSheet sheet = eeh.addSheet(currency);
				eeh.addHeaderRow(
						i18n.getLocalizedMessage("comp.table.header.label.pdm"),
						i18n.getLocalizedMessage("comp.table.header.label.pdm"),
						i18n.getLocalizedMessage("comp.table.header.label.gac"),
						i18n.getLocalizedMessage("comp.table.header.label.amount")
				);
				for (RevenueByPdmDto rev : excelData.get(currency)) {
					eeh.addRow();
					// The four addCell calls must follow the header order; amounts are written as
					// doubles so Excel stores them as numbers.
					eeh.addCell().setCellValue(rev.getPdm().getNumber().intValue());
					eeh.addCell().setCellValue(rev.getPdm().getName());
					eeh.addCell().setCellValue(rev.getPdm().getZone().getArea().getName());
					eeh.addCell().setCellValue(rev.getAmount().doubleValue());
				}
				// Widths are fitted after all rows exist, so the widest value in each column
				// counts.
				autoFitColums(sheet);
			}
			// When the service returned no rows no sheet was added; a placeholder sheet with a
			// localized name keeps the file from having zero sheets.
			if (workbook.getNumberOfSheets() == 0) {
				workbook.createSheet(i18n.getLocalizedMessage("excel.emptySheetName"));
			}
			// Headers are set before the body is written, since once the servlet output is
			// committed they can no longer change.
			setHttpResponseHeaders(response, i18n.getLocalizedMessage("report.revenue.byPdm.export.fileName"));
			workbook.write(response.getOutputStream());
			response.flushBuffer();
		}
	}
	/**
	 * Package-private helper behind byPdmJson: fetches the same service rows the Excel export uses
	 * and maps each to a UI row, keeping the service's order.
	 */
	UiRevenueByPdmReport fetchRevenueByPdmData(Collection<Pdm> pdms, OffsetDateTime from,
			OffsetDateTime to, Collection<PaymentReason> paymentReasons,
			Collection<PaymentType> paymentTypes) {

		List<UiRevenueByPdmRow> reportRows = revenueReportRepo
				.byPdm(pdms, from, to, paymentReasons, paymentTypes).stream()
				.map(UiRevenueByPdmRow::fromDm)
				.toList();
		return new UiRevenueByPdmReport(reportRows);
	}

	/* BY END OF DAY */

	@Transactional(readOnly = true)
	@GetMapping("end-of-day.json")
	public RevenueEndOfDayReportUi byEndOfDayJson(
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			@RequestParam("from")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiFrom,
			@RequestParam("to")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiTo,
			@RequestParam(value = "pr", required = false) List<Integer> uiPaymentReasons,
			KcUser user
	) {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		Collection<PaymentReason> paymentReasons = convertPaymentReasons(uiPaymentReasons);
		ZoneId timeZone = user.timeZone();
		OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
		OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);
		if (pdms.isEmpty()) {
			return new RevenueEndOfDayReportUi();
		}
		RevenueEndOfDayReportDto dmReport = revenueReportRepo.byEndOfDay(
				pdms, from, to, paymentReasons
		);
		return new RevenueEndOfDayReportUi(dmReport);
	}

	/**
	 * Exports end-of-day revenue: per currency, a two-row header in which each payment type spans
	 * an amount/count column pair, one row per report row with date and payment reason, and a
	 * closing totals row built from the report's period sums.
	 */
	@GetMapping("end-of-day.xlsx")
	@Transactional(readOnly = true)
	public void endOfDayExcel(
			HttpServletResponse response,
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			@RequestParam("from")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiFrom,
			@RequestParam("to")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiTo,
			@RequestParam(value = "pr", required = false) List<Integer> uiPaymentReasons,
			KcUser user
	) throws IOException {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		Collection<PaymentReason> paymentReasons = convertPaymentReasons(uiPaymentReasons);
		ZoneId timeZone = user.timeZone();
		OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
		OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);
		RevenueEndOfDayReportDto endOfDayReport = revenueReportRepo.byEndOfDay(
				pdms, from, to, paymentReasons
		);

		// Grouping by currency gives each sheet its own column layout, computed from only that
		// currency's rows.
		Map<String, List<RevenueEndOfDayRowDto>> excelData = endOfDayReport.getReport().stream()
				.collect(Collectors.groupingBy(RevenueEndOfDayRowDto::getCurrency));
		// set up Excel workbook
		ExcelExportHelper eeh = new ExcelExportHelper();
		try (XSSFWorkbook workbook = eeh.createWorkbook()) {
			// reusable styles
			XSSFCellStyle csCentered = workbook.createCellStyle();
			csCentered.setAlignment(HorizontalAlignment.CENTER);
			XSSFCellStyle csBold = eeh.createStyleWithFont();
			csBold.getFont().setBold(true);
			XSSFCellStyle csSecondHeader = eeh.createHeaderRowStyle();
			XSSFCellStyle csSecondHeaderRight = eeh.createHeaderRowStyle();
			csSecondHeaderRight.setAlignment(HorizontalAlignment.RIGHT);
			// Date cells use a localized short date pattern read from the message bundle.
			XSSFCellStyle csDate = eeh.createDateTimeStyle(
					i18n.getLocalizedMessage("excel.format.date.short")
			);

			List<String> orderedCurrencies = excelData.keySet().stream()
					.sorted((s1, s2) -> excelData.get(s2).size() - excelData.get(s1).size())
					.toList();
			for (String currency : orderedCurrencies) {
				// compute dynamic data layout
				List<RevenueEndOfDayRowDto> repRows = excelData.get(currency);
				// Collects every payment type that appears as an item key in any row of this
				// currency; types absent from all of its rows get no columns.
				Set<PaymentType> usedPaymentTypeSet = new HashSet<>();
				repRows.forEach(r -> usedPaymentTypeSet.addAll(
						r.getItems().entrySet().stream().map(Entry::getKey).collect(Collectors.toSet())
				));
				// Sorting by localized label fixes one column order that both header rows, the
				// data rows and the totals row iterate.
				List<PaymentType> usedPaymentTypeList = usedPaymentTypeSet.stream()
						.sorted(i18n.comparingString(p -> i18n.getEnumLocalText(p)))
						.toList();
				// collect excel data
				XSSFSheet sheet = eeh.addSheet(currency);
				// First header row: three cells over the date, reason and currency columns are
				// added and merged into one blank block from column 0 to the current column.
				eeh.addRow();
				eeh.addCell();
				eeh.addCell();
				eeh.addCell();
				sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, eeh.colIndex()));
				// Each payment type label sits in a centered cell merged with the next one, so it
				// spans its amount and count columns.
				for (PaymentType p : usedPaymentTypeList) {
					eeh.addCell(csCentered).setCellValue(i18n.getEnumLocalText(p));
					eeh.addCell();
					sheet.addMergedRegion(new CellRangeAddress(0, 0, eeh.colIndex() - 1, eeh.colIndex()));
				}
				// The total pair follows the types; e.g. two types give columns 0-2 fixed, 3-4 and
				// 5-6 for the types and 7-8 for the total.
				eeh.addCell(csCentered).setCellValue(i18n.getLocalizedMessage("global.label.total"));
				eeh.addCell();
				sheet.addMergedRegion(new CellRangeAddress(0, 0, eeh.colIndex() - 1, eeh.colIndex()));
				eeh.addRow();
				eeh.addCell(csSecondHeader).setCellValue(i18n.getLocalizedMessage("global.label.date"));
				eeh.addCell(csSecondHeader).setCellValue(i18n.getLocalizedMessage("comp.table.header.label.paymentReason"));
				eeh.addCell(csSecondHeader).setCellValue(i18n.getLocalizedMessage("global.label.currency"));
				// Loops size()+1 times so the extra amount/count pair labels the total columns.
				for (int i = 0; i < usedPaymentTypeList.size() + 1; i++) {
					eeh.addCell(csSecondHeaderRight)
							.setCellValue(i18n.getLocalizedMessage("comp.table.header.label.amount"));
					eeh.addCell(csSecondHeaderRight)
							.setCellValue(i18n.getLocalizedMessage("comp.table.header.label.count"));
				}
				for (RevenueEndOfDayRowDto repRow : repRows) {
					eeh.addRow();
					// The date cell uses the short-date style created above.
					eeh.addCell(csDate, repRow.getDate());
					eeh.addCell().setCellValue(i18n.getEnumLocalText(repRow.getPaymentReason()));
					eeh.addCell().setCellValue(i18n.getCurrencySymbol(repRow.getCurrency()));
					// Same type order as the header, so each amount/count pair lines up under its
					// merged label.
					for (PaymentType pt : usedPaymentTypeList) {
						eeh.addCell().setCellValue(repRow.getItem(pt).getAmount().doubleValue());
						eeh.addCell().setCellValue(repRow.getItem(pt).getCount().intValue());
					}
					eeh.addCell().setCellValue(repRow.getTotalAmount().doubleValue());
					eeh.addCell().setCellValue(repRow.getTotalCount().longValue());
				}
				// Totals row: its sums come from the report for the whole period and this currency
				// rather than being added up from the rows written here; the second cell is left
				// as empty text under the reason column.
				eeh.addRow();
				eeh.addCell(csBold).setCellValue(i18n.getLocalizedMessage("global.label.total"));
				eeh.addCell().setCellValue("");
				eeh.addCell(csBold).setCellValue(i18n.getCurrencySymbol(currency));
				for (PaymentType pt : usedPaymentTypeList) {
					eeh.addCell(csBold).setCellValue(
							endOfDayReport.periodAmount(currency, pt).doubleValue()
					);
					eeh.addCell(csBold).setCellValue(
							endOfDayReport.periodCount(currency, pt).longValue()
					);
				}
				eeh.addCell(csBold)
						.setCellValue(endOfDayReport.periodTotalAmount(currency).doubleValue());
				eeh.addCell(csBold)
						.setCellValue(endOfDayReport.periodTotalCount(currency).longValue());
				autoFitColums(sheet);
			}
			setHttpResponseHeaders(response, i18n.getLocalizedMessage("report.revenue.endOfDay.export.fileName"));
			workbook.write(response.getOutputStream());
			response.flushBuffer();
		}
	}

	/* BY SUMMARY */

	@Transactional(readOnly = true)
	@GetMapping("summary.json")
	public UiSummaryReport bySummaryJson(
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			@RequestParam("from")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiFrom,
			@RequestParam("to")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiTo,
			@RequestParam(value = "pr", required = false) List<Integer> uiPaymentReasons,
			KcUser user
	) {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		Collection<PaymentReason> paymentReasons = convertPaymentReasons(uiPaymentReasons);
		ZoneId timeZone = user.timeZone();
		OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
		OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);
		if (pdms.isEmpty()) {
			return new UiSummaryReport();
		}
		return UiSummaryReport.fromDm(
				revenueReportRepo.bySummary(pdms, from, to, paymentReasons)
		);
	}

	/**
	 * Exports the summary as a single sheet covering all currencies, one row per summary line with
	 * PDM name and currency symbol, amount/count pairs for each payment type and a total pair.
	 */
	@GetMapping("summary.xlsx")
	@Transactional(readOnly = true)
	public void summaryExcel(
			HttpServletResponse response,
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			@RequestParam("from")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiFrom,
			@RequestParam("to")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiTo,
			@RequestParam(value = "pr", required = false) List<Integer> uiPaymentReasons,
			KcUser user
	) throws IOException {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		Collection<PaymentReason> paymentReasons = convertPaymentReasons(uiPaymentReasons);
		ZoneId timeZone = user.timeZone();
		OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
		OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);
		// The service result is converted to the UI summary model first, so the sheet uses the
		// same payment type list and rows as the JSON endpoint.
		UiSummaryReport report = UiSummaryReport.fromDm(
				revenueReportRepo.bySummary(pdms, from, to, paymentReasons)
		);
		// set up Excel workbook
		ExcelExportHelper eeh = new ExcelExportHelper();
		try (XSSFWorkbook workbook = eeh.createWorkbook()) {
			// set up file builder
			XSSFSheet sheet = eeh.addSheet(i18n.getLocalizedMessage("report.revenue.summary.export.sheetName"));
			// row keeps the first header row so the merges below can read its position.
			Row row = eeh.addRow();
			eeh.addCell().setCellValue(i18n.getLocalizedMessage("global.device.pdm"));
			eeh.addCell().setCellValue(i18n.getLocalizedMessage("global.label.currency"));
			for (PaymentType paymentType : report.getPaymentTypes()) {
				eeh.addCell().setCellValue(i18n.getEnumLocalText(paymentType));
				eeh.addCell();
				// getLastCellNum is one more than the last cell index, so subtracting 2 and 1
				// merges exactly the two cells just added; e.g. after PDM, currency, label and
				// blank it is 4 and columns 2-3 are merged.
				sheet.addMergedRegion(new CellRangeAddress(
						row.getRowNum(), row.getRowNum(),
						row.getLastCellNum() - 2, row.getLastCellNum() - 1
				));
			}
			eeh.addCell().setCellValue(i18n.getLocalizedMessage("global.label.total"));
			eeh.addCell();
			sheet.addMergedRegion(new CellRangeAddress(
					row.getRowNum(), row.getRowNum(),
					row.getLastCellNum() - 2, row.getLastCellNum() - 1
			));
			// Second header row: its first two cells stay empty and are merged upward with row 0,
			// so the PDM and currency labels span both header rows; the fixed rows 0 and 1 rely on
			// the header being the sheet's first two rows.
			row = eeh.addRow();
			eeh.addCell();
			sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));
			eeh.addCell();
			sheet.addMergedRegion(new CellRangeAddress(0, 1, 1, 1));
			// Iterates the same report.getPaymentTypes() as the first header row so each
			// amount/count pair sits under its merged label.
			for (PaymentType paymentType : report.getPaymentTypes()) {
				eeh.addCell().setCellValue(i18n.getLocalizedMessage("comp.table.header.label.amount"));
				eeh.addCell().setCellValue(i18n.getLocalizedMessage("comp.table.header.label.count"));
			}
			eeh.addCell().setCellValue(i18n.getLocalizedMessage("comp.table.header.label.amount"));
			eeh.addCell().setCellValue(i18n.getLocalizedMessage("comp.table.header.label.count"));
			// Data rows keep the header's column order: PDM name, currency symbol, one pair per
			// payment type, then the totals.
			for (UiSummaryRow line : report.getRows()) {
				eeh.addRow();
				eeh.addCell().setCellValue(line.getPdmName());
				eeh.addCell().setCellValue(i18n.getCurrencySymbol(line.getCurrency()));
				for (PaymentType paymentType : report.getPaymentTypes()) {
					UiAmountCount item = line.getItem(paymentType);
					eeh.addCell().setCellValue(item.getAmount().doubleValue());
					eeh.addCell().setCellValue(item.getCount().longValue());
				}
				eeh.addCell().setCellValue(line.getTotalAmount().doubleValue());
				eeh.addCell().setCellValue(line.getTotalCount().longValue());
			}
			setHttpResponseHeaders(response, i18n.getLocalizedMessage("report.revenue.summary.export.fileName"));
			workbook.write(response.getOutputStream());
			response.flushBuffer();
		}
	}

	/* BY PAYMENT TYPE */

	@Transactional(readOnly = true)
	@GetMapping("by-payment-type.json")
	public List<RevenueByPaymentTypeUi> byPaymentTypeJson(
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			@RequestParam("from")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiFrom,
			@RequestParam("to")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiTo,
			@RequestParam(value = "pr", required = false) List<Integer> uiPaymentReasons,
			KcUser user
	) {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		Collection<PaymentReason> paymentReasons = convertPaymentReasons(uiPaymentReasons);
		ZoneId timeZone = user.timeZone();
		OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
		OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);
		if (pdms.isEmpty()) {
			return List.of();
		}
		// The service already returns UI records here, so no mapping step follows.
		return revenueReportRepo.byPaymentType(pdms, from, to, paymentReasons);
	}

	/**
	 * Exports revenue per payment type with one sheet per currency and two columns, payment type
	 * label and amount.
	 */
	@Transactional(readOnly = true)
	@GetMapping("by-payment-type.xlsx")
	public void byPaymentTypeExcel(
			HttpServletResponse response,
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			@RequestParam("from")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiFrom,
			@RequestParam("to")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiTo,
			@RequestParam(value = "pr", required = false) List<Integer> uiPaymentReasons,
			KcUser user
	) throws IOException {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		Collection<PaymentReason> paymentReasons = convertPaymentReasons(uiPaymentReasons);
		ZoneId timeZone = user.timeZone();
		OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
		OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);
		if (pdms.isEmpty()) {
			return;
		}
		List<RevenueByPaymentTypeUi> paymentTypesStatisticData =
				revenueReportRepo.byPaymentType(pdms, from, to, paymentReasons);

		Map<String, List<RevenueByPaymentTypeUi>> excelData = paymentTypesStatisticData.stream()
				.collect(Collectors.groupingBy(r -> r.amount().getCurrency()));
		ExcelExportHelper eeh = new ExcelExportHelper();
		try (XSSFWorkbook workbook = eeh.createWorkbook()) {
			List<String> orderedCurrencies = excelData.keySet().stream()
					.sorted((s1, s2) -> excelData.get(s2).size() - excelData.get(s1).size())
					.toList();
			for (String currency : orderedCurrencies) {
				XSSFSheet sheet = eeh.addSheet(currency);
				eeh.addHeaderRow(
						i18n.getLocalizedMessage("comp.table.header.label.paymentType"),
						i18n.getLocalizedMessage("comp.table.header.label.amount")
				);
				for (RevenueByPaymentTypeUi rev : excelData.get(currency)) {
					// Payment types with a zero amount are left out of the sheet; compareTo
					// ignores scale, so 0 and 0.00 both count as zero where equals would not.
					if (rev.amount().getValue().compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
					eeh.addRow();
					eeh.addCell().setCellValue(i18n.getEnumLocalText(rev.paymentType()));
					eeh.addCell().setCellValue(rev.amount().getValue().doubleValue());
				}
				autoFitColums(sheet);
			}
			setHttpResponseHeaders(response, i18n.getLocalizedMessage("report.revenue.paymentType.export.fileName"));
			workbook.write(response.getOutputStream());
			response.flushBuffer();
		}
	}

	/* BY CASH BOX LEVEL */

	@Transactional(readOnly = true)
	@GetMapping("cash-box-levels.json")
	public List<UiCashBoxLevelRow> cashBoxLevelsJson(
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			KcUser user
	) {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		if (pdms.isEmpty()) {
			return List.of();
		}
		// Cash box levels take no from/to range; each level is mapped together with the user's
		// zone into a UI row.
		return cashBoxLevelService.findForPdms(pdms).stream()
				.map(x -> UiCashBoxLevelRow.of(x, user.timeZone()))
				.toList();
	}

	/**
	 * Exports cash box levels with one sheet per currency: area, PDM number and name, payment
	 * type, level and last clearing time.
	 */
	@Transactional(readOnly = true)
	@GetMapping("cash-box-levels.xlsx")
	public void cashBoxLevelsExcel(
			HttpServletResponse response,
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			KcUser user
	) throws IOException {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		if (pdms.isEmpty()) {
			return;
		}
		ZoneId timeZone = user.timeZone();
		// Sorting by level descending before grouping keeps that order inside each currency list,
		// so the highest levels come first on every sheet.
		Map<String, List<CashBoxLevel>> excelData = cashBoxLevelService.findForPdms(pdms).stream()
				.sorted((a, b) -> b.getLevel().compareTo(a.getLevel()))
				.collect(Collectors.groupingBy(CashBoxLevel::getCurrency));
		ExcelExportHelper eeh = new ExcelExportHelper();
		try (XSSFWorkbook workbook = eeh.createWorkbook()) {
			// Last clearing uses a short date-time pattern with seconds from the message bundle.
			XSSFCellStyle csDate = eeh.createDateTimeStyle(
					i18n.getLocalizedMessage("excel.format.datetime.short.seconds")
			);
			List<String> orderedCurrencies = excelData.keySet().stream()
					.sorted((s1, s2) -> excelData.get(s2).size() - excelData.get(s1).size())
					.toList();
			for (String currency : orderedCurrencies) {
				XSSFSheet sheet = eeh.addSheet(currency);
				eeh.addHeaderRow(
						i18n.getLocalizedMessage("comp.table.header.label.gac"),
						i18n.getLocalizedMessage("comp.table.header.label.number"),
						i18n.getLocalizedMessage("comp.table.header.label.name"),
						i18n.getLocalizedMessage("comp.table.header.label.paymentType"),
						i18n.getLocalizedMessage("comp.table.header.label.amount"),
						i18n.getLocalizedMessage("comp.table.header.label.lastClearing")
				);
				for (CashBoxLevel rev : excelData.get(currency)) {
					eeh.addRow();
					eeh.addCell().setCellValue(rev.getPdm().getZone().getArea().getName());
					eeh.addCell().setCellValue(rev.getPdm().getNumber().intValue());
					eeh.addCell().setCellValue(rev.getPdm().getName());
					eeh.addCell().setCellValue(i18n.getEnumLocalText(rev.getPaymentType()));
					eeh.addCell().setCellValue(rev.getLevel().doubleValue());
					XSSFCell lastClearingCell = eeh.addCell();
					// A missing last clearing leaves the cell blank; otherwise the instant is
					// shifted to the user's zone and written as a local date-time with the date
					// style, since an Excel cell carries no offset.
					Optional.ofNullable(rev.getLastClearing())
							.map(t -> t.atZoneSameInstant(timeZone).toLocalDateTime())
							.ifPresentOrElse(t -> {
								lastClearingCell.setCellValue(t);
								lastClearingCell.setCellStyle(csDate);
							}, lastClearingCell::setBlank);
				}
				autoFitColums(sheet);
			}
			setHttpResponseHeaders(response, i18n.getLocalizedMessage("report.revenue.cashBoxLevel.export.fileName"));
			workbook.write(response.getOutputStream());
			response.flushBuffer();
		}
	}

	/* BY PERIOD */

	@Transactional(readOnly = true)
	@GetMapping("period.json")
	public Map<String, Object> byPeriodJson(
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			@RequestParam("from")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiFrom,
			@RequestParam("to")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiTo,
			@RequestParam(value = "pt", required = false) Set<Integer> uiPaymentTypes,
			@RequestParam(value = "grouping", required = false, defaultValue = "year") String uiGrouping,
			KcUser user
	) {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		if (pdms.isEmpty()) {
			return Map.of();
		}
		Collection<PaymentType> paymentTypes = convertPaymentTypes(uiPaymentTypes);
		ZoneId timeZone = user.timeZone();
		OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
		OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);
		// Grouping defaults to year; the string is passed to the service unchanged.
		List<RevenueByPeriodDto> data = revenueReportRepo.revenueByPeriod(
				from, to, paymentTypes, pdms, uiGrouping
		);
		// Table rows drop empty entries and are ordered by the period order the service supplies.
		List<RevenueByPeriodUi> table = data.stream()
				.filter(r -> !r.isEmpty())
				.map(RevenueByPeriodUi::fromDm)
				.sorted((r1, r2) -> Integer.compare(r1.getPeriodOrder(), r2.getPeriodOrder()))
				.toList();

		// Chart data: per currency, a TreeMap from period label to the revenue summed over all
		// rows sharing that currency and label, such as several PDMs or payment types.
		Map<String, Map<String, BigDecimal>> revenueChartDbData = new HashMap<>();
		// periodNames keeps labels in first-seen order of the unsorted service list, skipping
		// duplicates; this list, not the TreeMap order, defines the chart's x axis.
		List<String> periodNames = new LinkedList<>();
		data.forEach(rev -> {
			if (rev.isEmpty()) {
				return;
			}
			if (!periodNames.contains(rev.getPeriodLabel())) {
				periodNames.add(rev.getPeriodLabel());
			}
			String currency = rev.getCurrency();
			if (!revenueChartDbData.containsKey(currency)) {
				revenueChartDbData.put(currency, new TreeMap<>());
			}
			if (!revenueChartDbData.get(currency).containsKey(rev.getPeriodLabel())) {
				revenueChartDbData.get(currency).put(
						rev.getPeriodLabel(), BigDecimal.ZERO
				);
			}
			// e.g. two EUR rows with the same period label carrying 10 and 5 leave 15 under that
			// label.
			BigDecimal sum = revenueChartDbData.get(currency).get(rev.getPeriodLabel());
			sum = sum.add(rev.getRevenue());
			revenueChartDbData.get(currency).put(rev.getPeriodLabel(), sum);
		});
		List<Object> uiRevenueChart = new ArrayList<>();
		for (Entry<String, Map<String, BigDecimal>> currencySDataSets : revenueChartDbData.entrySet()) {
			String currSymbol = currencySDataSets.getKey();
			Map<String, BigDecimal> dataSet = currencySDataSets.getValue();
			Map<String, Object> uiDataSet = new HashMap<>();
			uiDataSet.put("currency", currSymbol);
			List<BigDecimal> uiSerieData = new ArrayList<>();
			// Each series is aligned to periodNames and padded with zero where a currency has no
			// revenue; with periods [A, B], EUR only in A with 15 and CHF only in B with 7, the
			// series become [15, 0] and [0, 7].
			for (int periodIndex = 0; periodIndex < periodNames.size(); periodIndex++) {
				String periodName = periodNames.get(periodIndex);
				BigDecimal periodData = dataSet.get(periodName);
				if (periodData != null) {
					uiSerieData.add(periodData);
				} else {
					uiSerieData.add(BigDecimal.ZERO);
				}
			}
			uiDataSet.put("data", uiSerieData);

			uiRevenueChart.add(uiDataSet);
		}
		// The response holds the table list and a chart with dataSets and periods, built with
		// Map.of and therefore unmodifiable.
		Map<String, List<? extends Object>> chart = Map.of(
				"dataSets", uiRevenueChart,
				"periods", periodNames
		);
		return Map.of("table", table, "chart", chart);
	}

	/**
	 * Exports revenue by period with one sheet per currency and one row per non-empty entry: PDM,
	 * area, payment type, period, currency, revenue and per-reason columns.
	 */
	@Transactional(readOnly = true)
	@GetMapping("period.xlsx")
	public void byPeriodExcel(
			HttpServletResponse response,
			@RequestParam(value = "pdms", required = false) String uiPdmSelector,
			@RequestParam("from")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiFrom,
			@RequestParam("to")
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
			LocalDateTime uiTo,
			@RequestParam(value = "pt", required = false) Set<Integer> uiPaymentTypes,
			@RequestParam(value = "grouping", required = false, defaultValue = "year") String uiGrouping,
			KcUser user
	) throws IOException {

		List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
		if (pdms.isEmpty()) {
			return;
		}
		Collection<PaymentType> paymentTypes = convertPaymentTypes(uiPaymentTypes);
		ZoneId timeZone = user.timeZone();
		Locale userLocale = i18n.getUserLocale();
		OffsetDateTime from = UiConvertHelper.from(uiFrom, timeZone);
		OffsetDateTime to = UiConvertHelper.to(uiTo, timeZone);

		// Sorting before grouping keeps each currency's list in period order.
		Map<String, List<RevenueByPeriodDto>> excelData = revenueReportRepo.revenueByPeriod(from, to, paymentTypes, pdms, uiGrouping).stream()
				.sorted((r1, r2) -> Integer.compare(r1.getPeriodOrder(), r2.getPeriodOrder()))
				.collect(Collectors.groupingBy(RevenueByPeriodDto::getCurrency));
		ExcelExportHelper eeh = new ExcelExportHelper();
		List<String> orderedCurrencies = excelData.keySet().stream()
				.sorted((s1, s2) -> excelData.get(s2).size() - excelData.get(s1).size())
				.toList();
		try (XSSFWorkbook workbook = eeh.createWorkbook()) {
			for (String currency : orderedCurrencies) {
				XSSFSheet sheet = eeh.addSheet(currency);
				// The period column's header key is built from the grouping, e.g. month gives
				// global.label.time.month.
				eeh.addHeaderRow(
						i18n.getLocalizedMessage("comp.table.header.label.pdm"),
						i18n.getLocalizedMessage("comp.table.header.label.pdm"),
						i18n.getLocalizedMessage("comp.table.header.label.gac"),
						i18n.getLocalizedMessage("comp.table.header.label.paymentType"),
						i18n.getLocalizedMessage("global.label.time." + uiGrouping.toLowerCase()),
						i18n.getLocalizedMessage("global.label.currency"),
						i18n.getLocalizedMessage("comp.table.header.label.revenue"),
						i18n.getLocalizedMessage("comp.table.header.label.recharge"),
						i18n.getLocalizedMessage("comp.table.header.label.cancelled"),
						i18n.getLocalizedMessage("comp.table.header.label.reconciliation"),
						i18n.getLocalizedMessage("comp.table.header.label.rtp"),
						i18n.getLocalizedMessage("comp.table.header.label.penalty"),
						i18n.getLocalizedMessage("comp.table.header.label.jeton")
				);
				// Formatters are built only for day grouping, the only branch of the switch below
				// that uses them.
				DateTimeFormatter localDateTimeShortFormatter = null;
				DateTimeFormatter localDateTimeMediumFormatter = null;
				if ("day".compareToIgnoreCase(uiGrouping) == 0) {
					localDateTimeShortFormatter = DateTimeFormatter
							.ofLocalizedDate(FormatStyle.SHORT).withLocale(userLocale);
					localDateTimeMediumFormatter = DateTimeFormatter
							.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(userLocale);
				}
				for (RevenueByPeriodDto rev : excelData.get(currency)) {
					if (rev.isEmpty()) {
						continue;
					}
					eeh.addRow();
					eeh.addCell().setCellValue(rev.getPdm().getNumber().intValue());
					eeh.addCell().setCellValue(rev.getPdm().getName());
					eeh.addCell().setCellValue(rev.getPdm().getZone().getArea().getName());
					eeh.addCell().setCellValue(i18n.getEnumLocalText(rev.getPaymentType()));
					XSSFCell cell = eeh.addCell();
					switch (uiGrouping.toLowerCase()) {
						case "day" -> {
							// Day labels are parsed with the user's short localized date format
							// and rewritten in the medium format, so a label must be in that short
							// format for the user's locale or parsing throws.
							LocalDate dayValue = LocalDate.parse(
									rev.getPeriodLabel(), localDateTimeShortFormatter
							);
							cell.setCellValue(dayValue.format(localDateTimeMediumFormatter));
						}
						// Year labels are stored as integers so Excel treats them as numbers, and
						// a non-numeric label throws NumberFormatException; other groupings keep
						// the label as text.
						case "year" -> cell.setCellValue(Integer.parseInt(rev.getPeriodLabel()));
						default -> cell.setCellValue(rev.getPeriodLabel());
					}
					eeh.addCell().setCellValue(rev.getCurrency());
					eeh.addCell().setCellValue(rev.getRevenue().doubleValue());
					// These columns follow the header order recharge, cancelled, reconciliation,
					// RTP, penalty, jeton; RTP has its own getter rather than a payment reason.
					eeh.addCell().setCellValue(rev.getPaymentReasonValue(PaymentReason.RECHARGING).doubleValue());
					eeh.addCell().setCellValue(rev.getPaymentReasonValue(PaymentReason.CANCEL).doubleValue());
					eeh.addCell().setCellValue(rev.getPaymentReasonValue(PaymentReason.RECONCILIATION).doubleValue());
					eeh.addCell().setCellValue(rev.getRtpValue().doubleValue());
					eeh.addCell().setCellValue(rev.getPaymentReasonValue(PaymentReason.PENALTY).doubleValue());
					eeh.addCell().setCellValue(rev.getPaymentReasonValue(PaymentReason.JETON).doubleValue());
				}
				autoFitColums(sheet);
			}
			setHttpResponseHeaders(response, i18n.getLocalizedMessage("report.revenue.byPeriod.export.fileName"));
			workbook.write(response.getOutputStream());
			response.flushBuffer();
		}
	}

}
