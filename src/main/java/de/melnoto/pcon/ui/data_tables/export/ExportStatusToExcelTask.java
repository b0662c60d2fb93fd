/*
 * Writes the status messages that the request selects to a new .xlsx file, on one sheet with nine
 * localized header columns. After the styles and header are set up, a read-only transaction
 * resolves the PDMs from the request's selector for the requester and streams their status
 * messages. Each message becomes one row: localized alert type, area id and name, PDM number and
 * name, message number, full localized text, PDM time and server time. Whether all messages are
 * shown depends on the requester's support role. Each entity is detached after its row is written.
 */
package de.melnoto.pcon.ui.data_tables.export;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.features.bonus.utils.JsonUtils;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.ui.controllers.PdmFilterRepository;
import de.melnoto.pcon.ui.controllers.logbooks.LogbookStatusRepository;
import de.melnoto.pcon.ui.data_tables.StatusRequest;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;

public class ExportStatusToExcelTask extends UserBackgroundJob {		
	private static final Logger log = LoggerFactory.getLogger(ExportStatusToExcelTask.class);
    private StatusRequest dtRequest;

	public ExportStatusToExcelTask(KcUser user, Locale locale, StatusRequest request) {
		super(user, locale);
		this.dtRequest = request;
	}
	
	@Override
	public void export() {
		LogbookStatusRepository logbookRepositoryStatus = getApplicationContext().getBean(LogbookStatusRepository.class);
		PdmFilterRepository pdmFilterRepo = getApplicationContext().getBean(PdmFilterRepository.class);
		I18nService i18nService = getApplicationContext().getBean(I18nService.class);
		PlatformTransactionManager platformTransactionManager = getApplicationContext()
				.getBean(PlatformTransactionManager.class);
        var userTimeZone = getRequester().timeZone();
        // Users with the support role pass true here, which streamStatuses receives as its flag
        // for showing all status messages.
        boolean showAllStatusMessages = getRequester().hasRole(UserRole.ROLE_PCON_SUPPORT);

		setOutLocation(new File(getOutLocation(), generateRandomFileName("sts", ".xlsx")));

		// The output directory is replaced by the file path inside it, so after the export
		// getOutLocation names the written file.
		try (ExcelOutputStream eos = new ExcelOutputStream(new BufferedOutputStream(new FileOutputStream(getOutLocation())), true)) {
					  
			// create styles 
			eos.registerDateTimeStyle("dateTimeMin", i18nService.getLocalizedMessageWithLocale("excel.format.datetime.short.minutes", getLocale()));
	        // These style names are referenced by the writeOffsetlDateTime calls in the row loop:
	        // minutes for PDM time, seconds for server time.
	        eos.registerDateTimeStyle("dateTimeSec", i18nService.getLocalizedMessageWithLocale("excel.format.datetime.short.seconds", getLocale()));    
	    	// add sheets 	    	
	        eos.addSheet(i18nService.getLocalizedMessageWithLocale("excel.emptySheetName", getLocale()));
			// write header row
			eos.writeHeaderRow(
					i18nService.getLocalizedMessageWithLocale("comp.table.header.label.state", getLocale()),					
					i18nService.getLocalizedMessageWithLocale("comp.table.header.label.gacNumber", getLocale()),					
					i18nService.getLocalizedMessageWithLocale("comp.table.header.label.gac", getLocale()),
					i18nService.getLocalizedMessageWithLocale("comp.table.header.label.pdmNumber", getLocale()),
					i18nService.getLocalizedMessageWithLocale("comp.table.header.label.pdmName", getLocale()),
					i18nService.getLocalizedMessageWithLocale("comp.table.header.label.number", getLocale()),
					i18nService.getLocalizedMessageWithLocale("comp.table.header.label.messageText", getLocale()),
					i18nService.getLocalizedMessageWithLocale("comp.table.header.label.datePdm", getLocale()),
					i18nService.getLocalizedMessageWithLocale("comp.table.header.label.dateServer", getLocale())
			);
			
	        TransactionTemplate transactionTemplate = 
	            new TransactionTemplate(platformTransactionManager);
	        transactionTemplate.setReadOnly(true);
	        // The read-only transaction has to stay open while the stream is consumed and while
	        // lazy associations such as message config and PDM zone are read.
	        transactionTemplate.executeWithoutResult(status -> {
	            List<Pdm> pdms =
	                pdmFilterRepo.findBySelector(dtRequest.getPdmSelector(), getRequester());
		    	
	            // Closing the stream in try-with-resources releases the database cursor even if a
	            // row fails.
	            try (Stream<StatusMessage> statusStream = logbookRepositoryStatus.streamStatuses(pdms, dtRequest, showAllStatusMessages)){
	                statusStream.forEach(statusMessage -> {
	                	eos.addRow();
	                	eos.writeCell(i18nService.getEnumLocalText(statusMessage.getMessageConfig().getAlertType(), getLocale()));
	                	eos.writeCell(statusMessage.getPdm().getZone().getArea().getId());
	                	eos.writeCell(statusMessage.getPdm().getZone().getArea().getName());                	
	                	eos.writeCell(statusMessage.getPdm().getNumber());
	                	eos.writeCell(statusMessage.getPdm().getName());
	                	eos.writeCell(statusMessage.getMessageConfig().getNumber());
	                	// The stored reason is JSON text, parsed into a JsonNode and combined with
	                	// the message number (narrowed to short) to build the localized full
	                	// message text.
	                	eos.writeCell(i18nService.getStatusMessageFullText(statusMessage.getMessageConfig().getNumber().shortValue(), JsonUtils.readValue(statusMessage.getReason(), JsonNode.class), getLocale()));                	
	                	eos.writeOffsetlDateTime(statusMessage.getPdmTime(), userTimeZone, "dateTimeMin");
	                	eos.writeOffsetlDateTime(statusMessage.getServerTime(), userTimeZone, "dateTimeSec");                	
	                	// Detaching each written message keeps memory bounded however many
	                	// statuses are streamed.
	                	getEntityManager().detach(statusMessage);                
	    	        });                            
	            }
	        });
		} catch (IOException e) {
			log.error("Error by exporting statuses to excel.", e);
			// Wrapped because export() cannot throw checked exceptions.
			throw new UncheckedIOException(e);
		}
	}
}
