/*
 * Builds an XLSX workbook with a cursor. Call createWorkbook, then addSheet, then addRow before
 * adding any cells. rowIndex and colIndex hold the last row and cell created, with -1 meaning
 * none. addSheet resets both, and addRow resets the column. Each style factory creates a new style
 * in the current workbook. The static helpers set the HTTP download headers and size columns from
 * the first row.
 */
package de.melnoto.pcontrol.utils;

import jakarta.servlet.http.HttpServletResponse;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelExportHelper {

	public static final String FILE_SUFFIX_EXCEL = ".xlsx";
	/**
	 * Index of the last row created on the current sheet, or -1 if there is none.
	 */
	private int rowIndex;
	private int colIndex;
	private XSSFWorkbook workbook;
	private XSSFSheet sheet;
	/**
	 * Row that addCell writes into; it is null until the first addRow.
	 */
	private XSSFRow row;
	public static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	public ExcelExportHelper() {
		rowIndex = -1;
		colIndex = -1;
	}

	/**
	 * Sets the content type, cache and Date headers, the date being GMT in RFC 1123 format.
	 * ".xlsx" is appended, so pass the name without a suffix: "report" becomes
	 * filename="report.xlsx". With a null name, no Content-Disposition header is sent.
	 */
	public static void setHttpResponseHeaders(HttpServletResponse response, String fileName) {
		response.setContentType(CONTENT_TYPE);
		response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		response.setHeader("Date", ZonedDateTime.now(ZoneId.of("GMT")).format(DateTimeFormatter.RFC_1123_DATE_TIME));
		if (fileName != null) {
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".xlsx\"");
		}
	}

	/**
	 * Needs createWorkbook to have run first. Every call adds a new style and font to the
	 * workbook.
	 */
	public XSSFCellStyle createHeaderRowStyle() {
		XSSFCellStyle headerStyle = workbook.createCellStyle();
		headerStyle.setAlignment(HorizontalAlignment.CENTER);
		headerStyle.setBorderBottom(BorderStyle.DOUBLE);

		XSSFFont headerFont = workbook.createFont();
		headerFont.setBold(true);
		headerStyle.setFont(headerFont);

		return headerStyle;
	}

	/**
	 * Same as the row header style, but with a double right border for a header column.
	 */
	public XSSFCellStyle createHeaderColStyle() {
		XSSFCellStyle headerStyle = workbook.createCellStyle();
		headerStyle.setAlignment(HorizontalAlignment.CENTER);
		headerStyle.setBorderRight(BorderStyle.DOUBLE);
		XSSFFont headerFont = workbook.createFont();
		headerFont.setBold(true);
		headerStyle.setFont(headerFont);

		return headerStyle;
	}

	/**
	 * The font keeps default settings, so callers can change it later through the style.
	 */
	public XSSFCellStyle createStyleWithFont() {
		XSSFCellStyle style = workbook.createCellStyle();
		XSSFFont font = workbook.createFont();
		style.setFont(font);
		return style;
	}

	/**
	 * format is an Excel number format string. getFormat registers it if it is new and returns its
	 * index.
	 */
	public XSSFCellStyle createDateTimeStyle(String format) {
		XSSFCellStyle style = workbook.createCellStyle();
		CreationHelper createHelper = workbook.getCreationHelper();
		style.setDataFormat(createHelper.createDataFormat().getFormat(format));
		return style;
	}

	/**
	 * Set the width for each column in the sheet based on the contents
	 * 
	 * @param sheet
	 */
	public static void autoFitColums(XSSFSheet sheet) {
		// Row 0 must exist. One column is sized for each cell the row's iterator returns, starting
		// at 0, so three header cells size columns 0, 1 and 2.
		XSSFRow headingRow = sheet.getRow(0);
		int rowColNumber = 0;
		for (Cell cell : headingRow) {
			sheet.autoSizeColumn(rowColNumber++);
		}
	}

	public XSSFWorkbook createWorkbook() {
		// Replaces the workbook reference. The cursor is reset only by addSheet.
		workbook = new XSSFWorkbook();
		return workbook;
	}

	public XSSFSheet addSheet(String name) {
		// Resetting the cursor makes the first addRow on the new sheet create row 0.
		// createSafeSheetName replaces characters that sheet names cannot hold and limits the
		// length to 31.
		rowIndex = -1;
		colIndex = -1;
		sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
		return sheet;
	}

	public void addHeaderRow(String... labels) {
		// One style is shared by all cells of this header row.
		XSSFCellStyle headerCellStyle = createHeaderRowStyle();
		addRow();
		for (String label : labels) {
			XSSFCell cell = addCell();
			cell.setCellValue(label);
			cell.setCellStyle(headerCellStyle);
		}
	}

	public void addHeaderRow(List<String> labels) {
		XSSFCellStyle headerCellStyle = createHeaderRowStyle();
		addRow();
		for (String label : labels) {
			XSSFCell cell = addCell();
			cell.setCellValue(label);
			cell.setCellStyle(headerCellStyle);
		}
	}

	public XSSFRow addRow() {
		// Pre-increment, so the first call after addSheet creates row 0. Resetting colIndex puts
		// the next addCell in column 0.
		row = sheet.createRow(++rowIndex);
		colIndex = -1;
		return row;
	}

	public XSSFCell addCell() {
		// addRow must have run on the current sheet first, or cells go into whatever row is held
		// in the row field.
		XSSFCell cell = row.createCell(++colIndex);
		return cell;
	}

	public XSSFCell addCell(XSSFCellStyle style) {
		XSSFCell cell = row.createCell(++colIndex);
		cell.setCellStyle(style);
		return cell;
	}

	public XSSFCell addCell(XSSFCellStyle style, LocalDateTime dateTime) {
		XSSFCell cell = addCell();
		cell.setCellStyle(style);
		if (dateTime != null) {

			// The time is read in the system default zone to form a java.util.Date. It shows as a
			// date only if the style carries a date format, such as one from createDateTimeStyle.
			cell.setCellValue(Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()));
		} else {
			// A null value still creates the styled cell, so the following cells keep their column
			// positions.
			cell.setCellValue("");
		}
		return cell;
	}

	public XSSFCell addCell(XSSFCellStyle style, LocalDate date) {
		// The date becomes midnight. A null date makes LocalDateTime.of throw
		// NullPointerException.
		LocalDateTime dateTime = LocalDateTime.of(date, LocalTime.of(0, 0));
		return addCell(style, dateTime);
	}

	/**
	 * Get index of last inserted row.
	 * 
	 * @return current row index counting from zero.
	 */
	public int rowIndex() {
		return rowIndex;
	}

	/**
	 * Get index of last inserted column.
	 * 
	 * @return current column index counting from zero.
	 */
	public int colIndex() {
		return colIndex;
	}

	public void addWarningBox(String headline, String description) {
		// At least one row must exist, because the box takes its width from row 0.
		if (rowIndex == -1) {
			throw new AssertionError(
					"Warning box must not be located on the first line. Otherwise it would not be possilbe to meassure the row width.");
		}
		// getLastCellNum is one past the last index, so five header cells give 4, and the merges
		// span columns 0 to 4.
		final int lastCellNumber = sheet.getRow(0).getLastCellNum() - 1;

		// Style fuer die Box
		Font wariningBigFont = workbook.createFont();
		wariningBigFont.setFontHeightInPoints((short) 36);
		CellStyle warningCellStyleBig = workbook.createCellStyle();
		warningCellStyleBig.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		warningCellStyleBig.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		warningCellStyleBig.setAlignment(HorizontalAlignment.CENTER);
		warningCellStyleBig.setFont(wariningBigFont);

		CellStyle warningCellStyleSmall = workbook.createCellStyle();
		warningCellStyleSmall.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		warningCellStyleSmall.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		warningCellStyleSmall.setAlignment(HorizontalAlignment.CENTER);

		// warning headline
		XSSFRow warningRowBig = addRow();
		// The cell is created on the row directly rather than through addCell, so colIndex stays
		// -1 after the box.
		XSSFCell warnCellBig = warningRowBig.createCell(0);
		warnCellBig.setCellValue(headline);
		warnCellBig.setCellStyle(warningCellStyleBig);
		// Each merge covers the row just added for the box.
		sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, lastCellNumber));

		// warning text
		XSSFRow warningRowSmall = addRow();
		XSSFCell warnCellSmall = warningRowSmall.createCell(0);
		warnCellSmall.setCellValue(description);
		warnCellSmall.setCellStyle(warningCellStyleSmall);

		// Two addRow calls have moved rowIndex on by two, so this merge covers the description
		// row.
		sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, lastCellNumber));
	}

}
