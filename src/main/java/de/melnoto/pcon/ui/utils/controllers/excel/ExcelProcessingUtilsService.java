/*
 * Runs the common steps of an Excel upload: validateEcxelUpload rejects missing, empty or
 * non-xls/xlsx files, openWorkbookForStreaming opens the upload and wraps any failure in
 * ExcelProcessingException, and handleExcelImportException turns such a wrapper into a localized
 * error body. Every failure path yields an ExcelUploadResult with HTTP 400, with texts taken from
 * the injected I18nService.
 */
package de.melnoto.pcon.ui.utils.controllers.excel;

import com.github.pjfanning.xlsx.StreamingReader;

import de.melnoto.pcon.ui.services.I18nService;

import jakarta.persistence.PersistenceException;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ooxml.POIXMLException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * This service offers various Excel processing utility methods that may be valid for all use-cases.
 *
 */
@Service
public class ExcelProcessingUtilsService {

    private static final Logger logger = LoggerFactory.getLogger(ExcelProcessingUtilsService.class);

    @Autowired
    private I18nService i18n;

    /**
     * Maps the wrapped cause to a localized message, always with status 400. Causes are matched by
     * exact class, not instanceof, so a subclass such as FileNotFoundException lands in the final
     * generic branch, which shows only the root cause message.
     */
    public ResponseEntity<ExcelUploadResult> handleExcelImportException(ExcelProcessingException ex) {
        Throwable exCause = ex.getCause();

        if (ExcelImportException.class.equals(exCause.getClass())) {
            logger.error("Excel import failed.", exCause);
            ExcelImportException e = (ExcelImportException) exCause;
            // The cell message receives the sheet-qualified address and the original text as its
            // two arguments.
            return new ResponseEntity<>(new ExcelUploadResult(i18n.getLocalizedMessage(
                    "document.import.excel.error.cell", e.getExcelCellAdress(), e.getMessage())),
                    HttpStatus.BAD_REQUEST);

        } else if (EncryptedDocumentException.class.equals(exCause.getClass())) {
            logger.error("Cannot read encrypted document.", exCause);
            return new ResponseEntity<>(
                    new ExcelUploadResult(i18n.getLocalizedMessage("document.import.error.encrypted")),
                    HttpStatus.BAD_REQUEST);

        } else if (InvalidFormatException.class.equals(exCause.getClass())) {
            logger.error("Document format is invalid.", exCause);
            return new ResponseEntity<>(
                    new ExcelUploadResult(
                            i18n.getLocalizedMessage("document.import.error.notReadable", exCause.getMessage())),
                    HttpStatus.BAD_REQUEST);

        } else if (POIXMLException.class.equals(exCause.getClass())) {
            logger.error("General POI exception.", exCause);
            // Unlike the invalid-format branch, POI and IO errors pass the root cause message into
            // the text.
            return new ResponseEntity<>(
                    new ExcelUploadResult(i18n.getLocalizedMessage("document.import.error.notReadable",
                            ExceptionUtils.getRootCauseMessage(exCause))),
                    HttpStatus.BAD_REQUEST);

        } else if (IOException.class.equals(exCause.getClass())) {
            logger.error("IO Exception.", exCause);
            return new ResponseEntity<>(
                    new ExcelUploadResult(i18n.getLocalizedMessage("document.import.error.notReadable",
                            ExceptionUtils.getRootCauseMessage(exCause))),
                    HttpStatus.BAD_REQUEST);

        } else if (PersistenceException.class.equals(exCause.getClass())) {
            // Only the root cause message is logged here, without the stack trace.
            logger.error("Entity cannot be saved. {}.", ExceptionUtils.getRootCauseMessage(exCause));
            return new ResponseEntity<>(
                    new ExcelUploadResult(i18n.getLocalizedMessage("document.import.error.jpa",
                            ExceptionUtils.getRootCauseMessage(exCause))),
                    HttpStatus.BAD_REQUEST);

        } else {
            logger.error("Unknown problem.", exCause);
            return new ResponseEntity<>(new ExcelUploadResult(ExceptionUtils.getRootCauseMessage(exCause)),
                    HttpStatus.BAD_REQUEST);
        }

    }

    /**
     * Returns an error response to send back, or empty when the upload may proceed to
     * openWorkbookForStreaming.
     */
    public Optional<ResponseEntity<ExcelUploadResult>> validateEcxelUpload(MultipartFile file) {
        // A missing file, an empty part name or zero bytes all get the noFile message.
        if (file != null && !file.getName().isEmpty() && file.getSize() != 0) {

            // The extension is lowercased, so "Report.XLSX" passes while "data.csv" or a name
            // without an extension is rejected.
            String userFileExtension = FilenameUtils.getExtension(file.getOriginalFilename()).toLowerCase();
            if (!Set.of("xls", "xlsx").contains(userFileExtension)) {
                logger.error("Provided file is not excel.");
                return Optional.of(
                        new ResponseEntity<>(
                                new ExcelUploadResult(i18n.getLocalizedMessage("document.import.error.onlyExcel")),
                                HttpStatus.BAD_REQUEST));

            } else {
                return Optional.empty();
            }
        } else {
            logger.error("Provided file is empty.");
            return Optional.of(new ResponseEntity<>(
                    new ExcelUploadResult(i18n.getLocalizedMessage("document.import.error.noFile")),
                    HttpStatus.BAD_REQUEST));
        }
    }

    /**
     * Opens an uploaded workbook; it is not closed here, so the caller must close it.
     */
    public Workbook openWorkbookForStreaming(final MultipartFile file) throws ExcelProcessingException {
        try {
            Workbook workbook;
            // Only .xlsx (any case) gets the streaming reader; .xls and anything else go through
            // WorkbookFactory, which reads the whole workbook into memory.
            if (FilenameUtils.getExtension(file.getOriginalFilename()).equalsIgnoreCase("xlsx")) {
                // Streaming parser only for xlsx format
                workbook = StreamingReader.builder()
                        .rowCacheSize(100) // number of rows to keep in memory
                        .bufferSize(4096) // buffer size to use when reading InputStream to file
                        .open(file.getInputStream()); // InputStream for XLSX file
            } else {
                workbook = WorkbookFactory.create(file.getInputStream());
            }
            return workbook;
        } catch (Exception e) {
            // Every failure, including encrypted or malformed input, is wrapped so that
            // handleExcelImportException can pick the message from the cause.
            throw new ExcelProcessingException("Cannot open excel document", e);
        }
    }

}
