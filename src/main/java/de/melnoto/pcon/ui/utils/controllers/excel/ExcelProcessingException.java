/*
 * Unchecked wrapper for Excel failures; openWorkbookForStreaming throws it with the original
 * exception as cause, which handleExcelImportException then classifies.
 */
package de.melnoto.pcon.ui.utils.controllers.excel;

public class ExcelProcessingException extends RuntimeException {

    private static final long serialVersionUID = 4299138651833989119L;

    public ExcelProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExcelProcessingException(String message) {
        super(message);
    }

    public ExcelProcessingException(Throwable cause) {
        super(cause);
    }

}
