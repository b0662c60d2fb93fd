/*
 * Writes PDM log messages to a new .xlsx file, one sheet per requested PDM. Inside a read-only
 * transaction the PDMs are loaded by id and sorted by number, and the catalogs are resolved. For
 * each PDM, its messages in those catalogs and in the request's time range are streamed into rows
 * of date, level, component and message. If one PDM's stream fails, an error row ends that sheet
 * and the export goes on with the next PDM.
 */
package de.melnoto.pcon.ui.data_tables.export;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmLogMessage;
import de.melnoto.pcon.repositories.PdmLogCatalogRepository;
import de.melnoto.pcon.repositories.PdmLogMessageRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.data_tables.PdmLogRequest;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.ExcelOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class ExportPdmLogsToExcelTask extends UserBackgroundJob {
	private static final Logger logger = LoggerFactory.getLogger(ExportPdmLogsToExcelTask.class);

	private PdmLogRequest dtRequest;

	public ExportPdmLogsToExcelTask(KcUser user, Locale locale, PdmLogRequest request) {
		super(user, locale);
		this.dtRequest = request;
	}

	@Override
	public void export() {
		I18nService i18n = getApplicationContext().getBean(I18nService.class);
		PdmLogMessageRepository logMsgRepo = getApplicationContext().getBean(PdmLogMessageRepository.class);
		PdmLogCatalogRepository catRepo = getApplicationContext().getBean(PdmLogCatalogRepository.class);
		PdmRepository pdmRepo = getApplicationContext().getBean(PdmRepository.class);
		PlatformTransactionManager platformTransactionManager = getApplicationContext()
				.getBean(PlatformTransactionManager.class);
		var userTimeZone = getRequester().timeZone();
		// The time zone is stored on the request before the transaction, ahead of the
		// makeOffsetTimeFrom/makeOffsetTimeTo calls in the loop.
		dtRequest.setUserTimeZone(userTimeZone);

		setOutLocation(new File(getOutLocation(), generateRandomFileName("log", ".xlsx")));

		try (ExcelOutputStream eos = new ExcelOutputStream(
				new BufferedOutputStream(new FileOutputStream(getOutLocation())), true)) {
			eos.registerDateTimeStyle("dateTimeMin",
					i18n.getLocalizedMessageWithLocale("excel.format.datetime.short.minutes", getLocale()));
			var transactionTemplate = new TransactionTemplate(platformTransactionManager);
			transactionTemplate.setReadOnly(true);
			transactionTemplate.executeWithoutResult(status -> {
				List<Pdm> pdms = IterableUtils.toList(pdmRepo.findAllById(dtRequest.getPdmIds()));
				// findAllById gives no order guarantee; sorting the list in place fixes the sheet
				// order by ascending PDM number.
				pdms.sort(Comparator.comparingInt(Pdm::getNumber));				
				// A null or empty catalog selection means all catalogs, not none.
				var catalogs = CollectionUtils.isEmpty(dtRequest.getCatalogs()) 
						? IterableUtils.toList(catRepo.findAll())
						: IterableUtils.toList(catRepo.findAllById(dtRequest.getCatalogs()));
				
				for(var pdm : pdms) {
					// The sheet name is the PDM number and area id, e.g. PDM 12 in area 3 gives
					// "12@3".
					var sheet = eos.addSheet(pdm.getNumber().toString() + "@" + pdm.getZone().getArea().getId());
					eos.writeHeaderRow("Date", "Level", "Component", "Message");
					sheet.setColumnWidth(0, 6120);
					sheet.setColumnWidth(2, 3825);					
					
					// Messages come newest first, since the query orders by PDM time descending
					// within the single PDM.
					try (Stream<PdmLogMessage> logStream = logMsgRepo
							.streamByPdmAndCatalogInAndPdmTimeBetweenOrderByPdmZoneAreaAscPdmAscPdmTimeDesc(
									pdm,
									catalogs,
									dtRequest.makeOffsetTimeFrom(), 
									dtRequest.makeOffsetTimeTo())) {
						logStream.forEach(lm -> {
							eos.addRow();
							eos.writeOffsetlDateTime(lm.getPdmTime(), userTimeZone, "dateTimeMin");
							eos.writeCell(lm.getLevel());
							eos.writeCell(lm.getCatalog().getTitle());
							eos.writeCell(lm.getText());
							// Detached after writing so the persistence context does not
							// accumulate every log message streamed during the transaction.
							getEntityManager().detach(lm);
						});
					} catch (Exception e1) {
						eos.addRow();
						eos.writeCell("The page is incomplete, because of error: " + e1.getMessage());
					}
				}
			});
		} catch (IOException e) {
			logger.error("Error by exporting logs to excel.", e);
			// Checked I/O failures from opening or writing the file are logged and rethrown
			// unchecked, because export() declares none.
			throw new UncheckedIOException(e);
		}
	}
}
