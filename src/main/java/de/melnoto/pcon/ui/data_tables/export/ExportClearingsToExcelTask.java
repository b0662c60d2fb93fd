/*
 * Exports clearings matching a ClearingRequest into an xlsx file in the job output directory. It
 * needs the application context, entity manager and output directory that the job service sets
 * before running it. It gets its repositories and i18n from the context, writes a localized
 * ten-column header, and then streams the clearings inside a read-only transaction, writing one
 * row per clearing and detaching each entity after it is written. The output location is replaced
 * by the generated file path, so later success handling sees the file.
 */
package de.melnoto.pcon.ui.data_tables.export;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.ui.controllers.PdmFilterRepository;
import de.melnoto.pcon.ui.controllers.logbooks.LogbookClearingRepository;
import de.melnoto.pcon.ui.data_tables.ClearingRequest;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.ExcelOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Exports clearing data to a file. The format is excel.
 */
public class ExportClearingsToExcelTask extends UserBackgroundJob {
    private static final Logger logger = LoggerFactory.getLogger(ExportClearingsToExcelTask.class);

    private ClearingRequest dtRequest;

    /**
     * Initializes task with user that requested the task and the {@link ClearingRequest}.
     *
     * @param user The user.
     */
    public ExportClearingsToExcelTask(KcUser user, Locale locale, ClearingRequest request) {
        super(user, locale);
        this.dtRequest = request;
    }

    @Override
    public void export() {
        // repositories and stuff
        var logbookClearingRepository = getApplicationContext().getBean(LogbookClearingRepository.class);
        var pdmFilterRepo = getApplicationContext().getBean(PdmFilterRepository.class);
        var i18nService = getApplicationContext().getBean(I18nService.class);

        // Beans are looked up at run time instead of injected, because the task is built with new
        // and its context is only provided by the job service.
        var platformTransactionManager = getApplicationContext().getBean(PlatformTransactionManager.class);

        // filter options
        var userTimeZone = this.getRequester().timeZone();

        // where to store the excel file?
        setOutLocation(new File(getOutLocation(), generateRandomFileName("clr", ".xlsx")));

        // The try-with-resources closes the Excel stream, and with it the file, whether the export
        // finishes or fails.
        try (ExcelOutputStream eos = new ExcelOutputStream(
                new BufferedOutputStream(new FileOutputStream(getOutLocation())),
                true)) {

            // formats
            eos.registerDateTimeStyle("dateTimeMin",
                    i18nService.getLocalizedMessageWithLocale("excel.format.datetime.short.minutes", getLocale()));
            eos.registerDateTimeStyle("dateTimeSec",
                    i18nService.getLocalizedMessageWithLocale("excel.format.datetime.short.seconds", getLocale()));

            eos.addSheet(i18nService.getLocalizedMessageWithLocale("excel.emptySheetName", getLocale()));

            // The ten header labels must stay in the same order as the ten writeCell and
            // writeOffsetlDateTime calls for each row.
            eos.writeHeaderRow(
                    // additional columns before pdm
                    i18nService.getLocalizedMessageWithLocale("comp.table.header.label.gac", getLocale()),
                    i18nService.getLocalizedMessageWithLocale("comp.table.header.label.pdmNumber", getLocale()),
                    i18nService.getLocalizedMessageWithLocale("comp.table.header.label.pdm", getLocale()),

                    // other columns
                    i18nService.getLocalizedMessageWithLocale("logbook.cashbox.heading.clearingNumber", getLocale()),
                    i18nService.getLocalizedMessageWithLocale("comp.table.header.label.amount", getLocale()),
                    i18nService.getLocalizedMessageWithLocale("global.label.currency", getLocale()),
                    i18nService.getLocalizedMessageWithLocale("comp.table.header.label.paymentType", getLocale()),
                    i18nService.getLocalizedMessageWithLocale("comp.table.header.label.datePdm", getLocale()),
                    i18nService.getLocalizedMessageWithLocale("comp.table.header.label.dateServer", getLocale()),
                    i18nService.getLocalizedMessageWithLocale("logbook.cashbox.heading.clearingAsn", getLocale()));

            // must run in transaction context
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            // The repository stream can only be read while its transaction is open, so the whole
            // loop runs inside executeWithoutResult. Read-only is used because nothing is changed.
            tmpl.setReadOnly(true);
            tmpl.executeWithoutResult(status -> {
                // Exportation is not done by pages. The pdm filter must be applied here.
                var pdms = pdmFilterRepo.findBySelector(dtRequest.getPdmSelector(), getRequester());

                // get clearings
                try (var clearingStream = logbookClearingRepository.streamClearings(pdms, dtRequest)) {
                    // Rows are written one at a time as the stream is read, so the full result is
                    // never held as a list.
                    clearingStream.forEach(clearing -> {
                        eos.addRow();

                        // pdm stuff
                        eos.writeCell(clearing.getPdm().getZone().getArea().getName());
                        eos.writeCell(clearing.getPdm().getNumber());
                        eos.writeCell(clearing.getPdm().getName());

                        eos.writeCell(clearing.getClearingNumber());
                        // The sold value is written as a double, so the spreadsheet cell is
                        // numeric.
                        eos.writeCell(clearing.getValueSold().doubleValue());
                        eos.writeCell(clearing.getCurrency());
                        eos.writeCell(i18nService.getEnumLocalText(clearing.getPaymentType(), getLocale()));
                        // The PDM time is shown to the minute and the server time to the second,
                        // both converted into the requester's zone.
                        eos.writeOffsetlDateTime(clearing.getPdmTime(), userTimeZone, "dateTimeMin");
                        eos.writeOffsetlDateTime(clearing.getServerTime(), userTimeZone, "dateTimeSec");
                        eos.writeCell(clearing.getAsn());

                        // free some memory
                        getEntityManager().detach(clearing);
                    });
                }
            });
        } catch (IOException e) {
            // IOException is logged here and rethrown unchecked, so it propagates out of
            // export. Other exceptions do propagate.
            logger.error("Error by exporting clearings to excel.", e);
            // Wrapping the IOException lets it leave export, which declares no checked exceptions,
            // so the job service's failure path is still reached.
            throw new UncheckedIOException("Error by exporting clearings to excel.", e);
        }
    }
}
