/*
 * Builds an XLSX spreadsheet with Apache POI and writes it to the wrapped stream only when the
 * stream is closed. Callers fill it one cell at a time. They must call addSheet first, then
 * addRow, then the addCell or write methods, which fill that row's columns from left to right. The
 * sheet, row and column cursors are shared state that every write method advances. With automatic
 * sheets on, rows beyond the limit go to numbered follow-up sheets.
 */
package de.melnoto.pcontrol.utils;

import de.melnoto.pcon.features.bonus.AppliedBonus;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.TariffInfo;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelOutputStream extends FilterOutputStream {
	
	/**
	 * Rows allowed per sheet before a new sheet is started, kept below the XLSX maximum of
	 * 1,048,576.
	 */
	public static final int EXCEL_ROW_LIMIT = 1_000_000;

	private XSSFWorkbook workbook;
	private SXSSFWorkbook sworkbook;
	private Sheet sheet;
	private Row row;
	/**
	 * Both cursors start at -1 so that the first pre-increment gives index 0.
	 */
	private int rowIndex;
	private int colIndex;
	private boolean autoAddSheetes;
	private String autoSheetName;
	private int autoSheetIndex;
	/**
	 * Named styles used by the write methods; an unknown or null name looks up null.
	 */
	private Map<String, CellStyle> styles = new HashMap<>();

	public ExcelOutputStream(OutputStream out, boolean autoAddSheets) {
		super(out);
		workbook = new XSSFWorkbook();
		// A streaming wrapper with a row window of 1 keeps only the current row in memory, so
		// earlier rows cannot be revisited after addRow.
		sworkbook = new SXSSFWorkbook(workbook, 1, false, true);
		autoAddSheetes = autoAddSheets;
		createDefaultStyles();
	}
	
	@Override
	public void close() throws IOException {
		try {
			// Serialises the whole workbook at close; the nested finally blocks still close the
			// workbook and then the stream if writing fails.
			sworkbook.write(out);
		} finally {
			try {
				sworkbook.close();
			} finally {
				super.close();
			}
		}
	}
	
	@Override
	public void write(int b) throws IOException {
		// Raw bytes would corrupt the XLSX package, so both byte-level writes throw an unchecked
		// exception.
		throw new NotImplementedException("Writing of values directly to the stream is not supported! Use writeCell... methods instead.");
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		throw new NotImplementedException("Writing of values directly to the stream is not supported! Use writeCell... methods instead.");
	}
	
	public Sheet addSheet(String name) {
		// Resets the base name and counter used to name overflow sheets.
		autoSheetName = name;
		autoSheetIndex = 1;
		return addSheetInternal(name);
	}
	
	private Sheet addSheetInternal(String name){
		rowIndex = -1;
		colIndex = -1;
		sheet = sworkbook.createSheet(name);
		return sheet;
	}
	
	public Row addRow() {
		if(autoAddSheetes) {
			// Example: once row index 999,999 (the 1,000,000th row) exists, the next call starts a
			// new sheet before creating its row.
			if(rowIndex >= (EXCEL_ROW_LIMIT -1)) {
				// Only the first rollover renames the original sheet to "Name (1)", so the next
				// one becomes "Name (2)".
				if(autoSheetIndex == 1) {
					// rename first sheet to be consequent
					workbook.setSheetName(
							workbook.getSheetIndex(sheet.getSheetName()), 
							autoSheetName + " (" + autoSheetIndex + ")");	
				}
				// create a new sheet
				autoSheetIndex++;
				addSheetInternal(autoSheetName + " (" + autoSheetIndex + ")");
			}
		}
		// Resetting the column cursor makes the next addCell land in column 0.
		row = sheet.createRow(++rowIndex);
		colIndex = -1;
		return row;
	}
	
	public Cell addCell() {
		return row.createCell(++colIndex);
	}
	
	public void writeHeaderRow(String... labels) {
		addRow();
		for(String label : labels) {
			Cell cell = addCell();
			cell.setCellValue(label);
			// The "header" style is registered by the constructor, so it is always present here.
			cell.setCellStyle(styles.get("header"));
		}
	}
	
	public void registerCellStyle(String name, CellStyle style) {
		styles.put(name, style);
	}
	
	public XSSFCellStyle registerDateTimeStyle(String name, String format) {
		XSSFCellStyle style = workbook.createCellStyle();
	    CreationHelper createHelper = workbook.getCreationHelper();
	    style.setDataFormat(createHelper.createDataFormat().getFormat(format));
	    styles.put(name, style);
	    return style;
	}

	private void createDefaultStyles() {
		XSSFCellStyle headerStyle = workbook.createCellStyle();
		headerStyle.setAlignment(HorizontalAlignment.CENTER);
	    XSSFFont headerFont = workbook.createFont();
	    headerFont.setBold(true);
	    headerStyle.setFont(headerFont);
	    styles.put("header", headerStyle);
	}
	
	public void writeEmptyCell() {
		Cell cell = addCell();
		cell.setBlank();
	}
	
	public void writeCell(Number number) {
		writeCell(number, null);
	}
	public void writeCell(Number number, String styleName) {
		if(number == null)
			writeEmptyCell();
		else {
			Cell cell = addCell();
			cell.setCellStyle(styles.get(styleName));
			cell.setCellValue(number.doubleValue());
		}
	}
	
	public void writeCell(String text) {
		if(text == null)
			writeEmptyCell();
		else {
			Cell cell = addCell();
			cell.setCellValue(text);
		}
	}
	
	public void writeCell(Duration duration, String styleName) {
		if(duration == null)
			writeEmptyCell();
		else  {
			// Excel stores durations as fractions of a day: 90 minutes gives 90 / 1440 = 0.0625;
			// seconds below a full minute are dropped.
			double numberOfDays = duration.toMinutes() / (double)(24*60);
			writeCell(numberOfDays, styleName);
		}
	}
	
	public void writeOffsetlDateTime(OffsetDateTime time, ZoneId timeZone, String styleName) {
		if(time == null)
			writeEmptyCell();
		else {
			// Excel cells hold no offset, so the instant is shifted to the wall-clock time of the
			// given zone.
			LocalDateTime localDate = time.atZoneSameInstant(timeZone).toLocalDateTime();
			Cell cell = addCell();
			cell.setCellStyle(styles.get(styleName));
			cell.setCellValue(localDate);
		}
	}
	
	public void writeBonusDuration(Collection<AppliedBonus> bonus, String styleName) {
		if(bonus == null)
			writeEmptyCell();
		else {
			// An empty collection sums to Duration.ZERO and writes 0, not a blank cell.
			Duration totalBonusDuration = bonus.stream()
					.map(AppliedBonus::getDuration)
					.reduce(
							Duration.ZERO, 
							(d1, d2) -> d1.plus(d2));
			writeCell(totalBonusDuration, styleName);
		}
	}
	
	public void writeZoneName(Pdm pdm) {
		// pdm itself must not be null; only a missing zone gives a blank cell.
		if(pdm.getZone() == null)
			writeEmptyCell();
		else {
			writeCell(pdm.getZone().getName());
		}
	}
	
	public void writeTariffName(TariffInfo ti) {
		if(ti == null)
			writeEmptyCell();
		else {
			writeCell(ti.getName());
		}
	}
	
}
