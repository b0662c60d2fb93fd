/*
 * Writes every payment transaction that the request selects to a new .xlsx file inside the job's
 * output directory, on one sheet with a localized header row. Services come from the application
 * context. A read-only transaction covers the whole read, and inside it the PDMs are resolved from
 * the request's selector for the requesting user and their payments are streamed. Each payment
 * becomes one row whose cell order matches makeHeaderLabels, and the entity is detached once its
 * row is written. With trace logging on, timing statistics are logged after every
 * REPORT_GROUP_SIZE rows. I/O failures are logged and rethrown unchecked.
 */
package de.melnoto.pcon.ui.data_tables.export;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.core.gdpr.GdprService;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.ui.controllers.PdmFilterRepository;
import de.melnoto.pcon.ui.controllers.logbooks.LogbookPaymentRepository;
import de.melnoto.pcon.ui.data_tables.PaymentRequest;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.ExcelOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class ExportPaymentsToExcelTask extends UserBackgroundJob {
	private static final Logger log = LoggerFactory.getLogger(ExportPaymentsToExcelTask.class);
	
	/**
	 * Rows per trace statistics chunk; generateExportGroupLoopStatistic also divides by it to get
	 * the average chunk time.
	 */
	private static final int REPORT_GROUP_SIZE = 10_000;
	
    private PaymentRequest dtRequest;

	public ExportPaymentsToExcelTask(KcUser user, Locale locale, PaymentRequest request) {
		super(user, locale);
		this.dtRequest = request;
	}	
	
	@Override
	public void export() {
		// Every bean lookup dereferences the application context, so setApplicationContext must
		// have been called before the job runs.
		LogbookPaymentRepository logbookPaymentReopository = getApplicationContext().getBean(LogbookPaymentRepository.class);
        PdmFilterRepository pdmFilterRepo = getApplicationContext().getBean(PdmFilterRepository.class);
        I18nService i18nService = getApplicationContext().getBean(I18nService.class);
        PlatformTransactionManager platformTransactionManager = getApplicationContext().getBean(PlatformTransactionManager.class);
        GdprService gdprService = getApplicationContext().getBean(GdprService.class);

        var userTimeZone = getRequester().timeZone();
        
        // On entry the output location is the target directory; it is replaced by the file inside
        // it, so afterwards getOutLocation names the written workbook.
        setOutLocation(new File(getOutLocation(), generateRandomFileName("pay", ".xlsx")));
        
		  try( ExcelOutputStream eos = new ExcelOutputStream(
				  new BufferedOutputStream(new FileOutputStream(getOutLocation())), true)) {				    
	        // create Styles
	        eos.registerDateTimeStyle("dateTimeMin", i18nService.getLocalizedMessageWithLocale("excel.format.datetime.short.minutes", getLocale()));	        
	        // Style names registered here are looked up by name in the writeOffsetlDateTime calls
	        // below, so the two spellings must match.
	        eos.registerDateTimeStyle("dateTimeSec", i18nService.getLocalizedMessageWithLocale("excel.format.datetime.short.seconds", getLocale()));
	        eos.registerDateTimeStyle("duration", i18nService.getLocalizedMessageWithLocale("excel.format.duration.hours", getLocale()));
	    	// add sheets 	    	
	        eos.addSheet(i18nService.getLocalizedMessageWithLocale("excel.emptySheetName", getLocale()));
	        // The header has 20 labels, and the row loop writes 20 cells per payment in the same
	        // order; adding a column means changing both places.
	        eos.writeHeaderRow(makeHeaderLabels());
	        
	        TransactionTemplate transactionTemplate = 
	            new TransactionTemplate(platformTransactionManager);
	        // Read-only, because the transaction only has to stay open while the payment stream is
	        // consumed and while lazy associations such as PDM, zone and area are read per row.
	        transactionTemplate.setReadOnly(true);

	        log.debug("Exporting payments for user {}", getRequester());
	        transactionTemplate.executeWithoutResult(status -> {
	            log.trace("Initializing data stream ...");
	            List<Pdm> pdms =
	                pdmFilterRepo.findBySelector(dtRequest.getPdmSelector(), getRequester());
		    	
                // try-with-resources closes the stream, and with it the underlying database
                // cursor, even if writing a row fails.
                try (Stream<PaymentTransaction> paymentStream = logbookPaymentReopository.streamPayments(pdms, dtRequest)){                                        
                    // Mutable holders are needed because the forEach lambda can only capture
                    // effectively final locals; they carry the row count and timing across
                    // iterations.
                    MutableInt loopNr = new MutableInt();
                    MutableLong totalDurationMs = new MutableLong();
                    MutableLong exportGroupStart = new MutableLong(System.currentTimeMillis());
                    
    	            log.trace("Processing data...");
                    // Evaluated once for the whole export; users without the LPN view role get an
                    // empty license-plate cell.
                    boolean isLpnProtected = !getRequester().hasRole(UserRole.ROLE_PCON_VIEW_LPN);

                    paymentStream.forEach(payment -> {
                        eos.addRow();
                        
                        // Each writeCell fills the next cell of the row just added, so the order
                        // of these calls defines the column layout.
                        eos.writeCell(payment.getId().getPdm().getZone().getArea().getId());
                        eos.writeCell(payment.getId().getPdm().getZone().getArea().getName());                                        
                        eos.writeCell(payment.getId().getPdm().getNumber());
                        eos.writeCell(payment.getId().getPdm().getName());                                     
                        eos.writeCell(i18nService.getEnumLocalText(payment.getPaymentType(), getLocale()));
                        eos.writeCell(i18nService.getEnumLocalText(payment.getPaymentReason(), getLocale()));
                        eos.writeCell(payment.getId().getTrc());
                        eos.writeCell(payment.getAmount());
                        eos.writeCell(payment.getCurrency());
                        eos.writeCell(payment.getPaymentCode());
                        // The cell is still written, only empty, so the columns after it do not
                        // shift.
                        eos.writeCell(isLpnProtected ? "" : payment.getLpn());
                        // Timestamps are shown in the requester's time zone: park end and PDM time
                        // to the minute, server time to the second.
                        eos.writeOffsetlDateTime(payment.getParkEndTime(), userTimeZone, "dateTimeMin");
                        eos.writeCell((payment.getTicketNumber()));
                        eos.writeCell(payment.getPsn());
                        eos.writeCell(payment.getAuthode());	                                        
                        eos.writeOffsetlDateTime(payment.getId().getPdmTime(), userTimeZone, "dateTimeMin");
                        eos.writeOffsetlDateTime(payment.getServerTime(), userTimeZone, "dateTimeSec");
                        eos.writeZoneName(payment.getId().getPdm());
                        eos.writeTariffName(payment.getTariffInfo());
                        eos.writeCell(payment.getData());                        

                        // Detaching right after the row is written keeps the persistence context
                        // from holding every streamed payment, so memory use does not grow with
                        // the export size; the job's entity manager must be set.
                        getEntityManager().detach(payment);
            
                        // Rows are counted only while trace logging is enabled, so loopNr means
                        // nothing otherwise.
                        if(log.isTraceEnabled())  {
                            loopNr.increment();
                            // For example, at row 20,000 this reports chunk 10,001–20,000 and the
                            // time since row 10,000.
                            if(loopNr.intValue() % REPORT_GROUP_SIZE == 0) {
                                long loopGroupDurationMs = System.currentTimeMillis() - exportGroupStart.longValue();
                                totalDurationMs.add(loopGroupDurationMs);
                                log.trace(generateExportGroupLoopStatistic(loopNr, totalDurationMs, loopGroupDurationMs));
                                // The start time is reset after the log line is written, so the
                                // next chunk's duration covers only its own rows.
                                exportGroupStart.setValue(System.currentTimeMillis());                                
                            }    
                        }
                    });                            
                }
	            log.trace("All data processed.");
	        });
		  } catch (IOException e) {
			  log.error("Error by exporting payments to excel.", e);
			  // export() declares no checked exceptions, so the IOException is rethrown wrapped.
			  throw new UncheckedIOException("Error by exporting payments to excel.", e);
		}		
		log.debug("Export finished.");
	}
	
    /**
     * Builds the localized labels in the requester's locale, one per cell written in the row loop
     * and in the same order.
     */
    private String[] makeHeaderLabels() {
        var i18nService = getApplicationContext().getBean(I18nService.class);
        return new String[] {
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.gacNumber",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.gac", getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.pdmNumber",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.pdm", getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.paymentType",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.paymentReason",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.transId",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.amount", getLocale()),
            i18nService.getLocalizedMessageWithLocale("global.label.currency", getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.cardNumber",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.licensePlate",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.parkEnd",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.ticketId",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.spaceNumber",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.authorizationCode",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.datePdm",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.dateServer",
                getLocale()),
            i18nService.getLocalizedMessageWithLocale("global.label.zone", getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.tariff", getLocale()),
            i18nService.getLocalizedMessageWithLocale("comp.table.header.label.data", getLocale())
        };
    }

    /**
     * Only called when loopNr is a multiple of REPORT_GROUP_SIZE. Example: loopNr 30000, total
     * 4500 ms, chunk 1200 ms gives "chunk 20001 - 30000; duration 1.20 s, speed 8333 rows/s, avg
     * 1.50 s, total 4.50 s". Speed is (int)(10000 / 1200 * 1000), and avg is 4500 / (30000 /
     * 10000) / 1000.
     */
    private static String generateExportGroupLoopStatistic(final MutableInt loopNr,
            final MutableLong totalDurationMs, long loopGroupDurationMs) {
        int loopNrInt = loopNr.intValue();
        long totalDurLong = totalDurationMs.longValue();
        return String.format("Payment export: chunk %7d - %7d; duration %5.2f s, speed %5d rows/s, avg %5.2f s, total %.2f s",
            loopNrInt - REPORT_GROUP_SIZE + 1, loopNrInt, loopGroupDurationMs / 1000.0d, (int) (REPORT_GROUP_SIZE / (double) loopGroupDurationMs * 1000.0d),
            totalDurLong / (loopNr.doubleValue() / (float) REPORT_GROUP_SIZE) / 1000.0d, totalDurLong / 1000.0f);
    }
}
