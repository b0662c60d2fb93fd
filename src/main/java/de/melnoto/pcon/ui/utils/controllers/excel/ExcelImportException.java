/*
 * Checked exception that ties an import failure message or cause to a zero-based spreadsheet cell,
 * optionally with a sheet name, and formats that location for users. handleExcelImportException in
 * ExcelProcessingUtilsService reads getExcelCellAdress and the message to build the localized
 * error response.
 */
package de.melnoto.pcon.ui.utils.controllers.excel;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellAddress;

public class ExcelImportException extends Exception {

    private static final long serialVersionUID = -3817657320090589302L;

    private final CellAddress cellAddress;

    /**
     * Stays null for the constructors that take no sheet name, which makes getExcelCellAdress
     * return the bare address.
     */
    private String sheetName;

    public ExcelImportException(CellAddress cellAddress, final String message) {
        super(message);
        this.cellAddress = cellAddress;
    }

    public ExcelImportException(final int row, final int col, final String message) {
        super(message);
        this.cellAddress = new CellAddress(row, col);
    }

    public ExcelImportException(final String sheetName, final int row, final int col, final String message) {
        super(message);
        this.sheetName = sheetName;
        this.cellAddress = new CellAddress(row, col);
    }

    public ExcelImportException(final int row, final int col, final Throwable cause) {
        super(cause);
        this.cellAddress = new CellAddress(row, col);
    }

    public ExcelImportException(final String sheetName, final int row, final int col, final Throwable cause) {
        super(cause);
        this.sheetName = sheetName;
        this.cellAddress = new CellAddress(row, col);
    }

    public int getRow() {
        return cellAddress.getRow();
    }

    public int getCol() {
        return cellAddress.getColumn();
    }

    /**
     * @return the sheetName
     */
    public String getSheetName() {
        return sheetName;
    }

    /**
     * @return the excelCellAdress - The cell adress in a format that the user would see, prefixed with the sheet
     *         name if one is set.
     */
    public String getExcelCellAdress() {
        // A blank or null sheet name gives the bare A1-style address; e.g. row 0, col 1 yields
        // "B1", or "Data!B1" with sheet "Data".
        if (StringUtils.isNotBlank(this.sheetName)) {
            return this.sheetName + "!" + cellAddress.toString();
        } else {
            return this.cellAddress.toString();
        }
    }

}
