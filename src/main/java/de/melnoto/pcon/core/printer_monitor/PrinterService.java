/*
 * Tracks printer paper per device (Pdm). Usage reports store a usage row and refresh the open
 * PaperRole, and change messages close that role and open a new one. A PaperRole with null outTime
 * is the current one; one with outTime set is finished. Changes to roles returned by
 * findCurrentPaperRole are not saved explicitly and depend on the surrounding transaction to write
 * them back.
 */
package de.melnoto.pcon.core.printer_monitor;

import de.melnoto.pcon.core.consts.AppConst;
import de.melnoto.pcon.core.consts.StatusConst;
import de.melnoto.pcon.core.pdm.msg.json.device_report.DeviceReport;
import de.melnoto.pcon.core.pdm.msg.json.device_report.PaperUsage;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.PaperRole;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcon.repositories.PaperRoleRepository;
import de.melnoto.pcon.repositories.PaperUsageRepository;
import de.melnoto.pcon.repositories.PaymentTransactionRepository;
import de.melnoto.pcon.repositories.StatusMessageRepository;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PrinterService {

	private static final Logger log = LoggerFactory.getLogger(PrinterService.class);

	private final PaymentTransactionRepository paymentRepo;

	private final StatusMessageRepository stausMessageRepo;

	private final PaperRoleRepository paperRoleRepo;

	private final PaperUsageRepository paperUsageRepo;

	PrinterService(PaymentTransactionRepository paymentRepo, StatusMessageRepository stausMessageRepo,
			PaperRoleRepository paperRoleRepo, PaperUsageRepository paperUsageRepo) {
		this.paymentRepo = paymentRepo;
		this.stausMessageRepo = stausMessageRepo;
		this.paperRoleRepo = paperRoleRepo;
		this.paperUsageRepo = paperUsageRepo;
	}

	/**
	 * Looks back only AppConst.LIMIT_PAPER_ROLE_CHANGED from now and returns the device time of
	 * the newest matching message by id, or empty.
	 */
	@Transactional(readOnly = true)
	public Optional<OffsetDateTime> findLastPaperRoleChangeFromStatusMessages(Pdm pdm) {
		// status message 65: paper role changed
		return stausMessageRepo.findTop1ByPdmAndMessageConfigNumberAndPdmTimeAfterOrderByIdDesc(pdm,
				StatusConst.PAPER_ROLE_CHANGED,
				OffsetDateTime.now().minus(AppConst.LIMIT_PAPER_ROLE_CHANGED)).map(StatusMessage::getPdmTime);
	}

	/**
	 * The current role is the newest by inTime without outTime; if several are open, only the
	 * latest is returned.
	 */
	public Optional<PaperRole> findCurrentPaperRole(Pdm pdm) {
		return paperRoleRepo.findTop1ByPdmAndOutTimeNullOrderByInTimeDesc(pdm);
	}

	/**
	 * Returns the most recently started finished role, which is the one closed by the last change.
	 */
	public Optional<PaperRole> findLastPaperRole(Pdm pdm) {
		return paperRoleRepo.findTop1ByPdmAndOutTimeNotNullOrderByInTimeDesc(pdm);
	}

	/**
	 * Counts PURCHASE payments from the given time up to the moment of the call.
	 */
	public long countPrintedTickets(Pdm pdm, OffsetDateTime from) {
		return paymentRepo.countByIdPdmAndPaymentReasonAndIdPdmTimeBetween(pdm, PaymentReason.PURCHASE, from,
				OffsetDateTime.now());
	}

	@Transactional
	public void processPaperUsageReport(PdmMessageDto m) {
		// Messages without a device report or without its paper section are ignored.
		if (m.getRdh() == null || m.getRdh().getPaper() == null) {
			return;
		}

		DeviceReport deviceReport = m.getRdh();
		log.debug("~ Paper report");
		// time zone adapted to PDM LOCAL TIME
		OffsetDateTime period = DateTimeUtils.toOffsetDateTime(deviceReport.getPeriod(), m.getTimeZone());

		PaperUsage paper = deviceReport.getPaper();

		// These lengths were already divided by 1000 in PaperUsage, e.g. a reported 2500 arrives
		// here as 2.5.
		float usedThisHour = (float) paper.getUsed();
		float usedTotal = (float) paper.getUsedTotal();
		int totalTickets = paper.getTicketsTotal();

		// A zero or negative amount stores nothing and leaves the role's totals unchanged.
		if (usedThisHour > 0) {
			de.melnoto.pcon.model.PaperUsage pu = new de.melnoto.pcon.model.PaperUsage();
			pu.setPdm(m.getPdm());
			pu.setPdmTime(period);
			pu.setUsed(usedThisHour);
			paperUsageRepo.save(pu);

			// Totals are overwritten, not added, since the report carries running totals; with no
			// open role they are dropped.
			findCurrentPaperRole(m.getPdm()).ifPresent(paperRole -> {
				paperRole.setUsedLength(usedTotal);
				paperRole.setTickets(totalTickets);
			});
		}
	}

	@Transactional
	public void processPapereRoleChanged(PdmMessageDto m) {

		// Messages without change data are ignored.
		if (m.getPpr() == null) {
			return;
		}

		log.debug("~ Paper role changed");
		updatePaperRoleInDatabase(m.getPdm(), m.getDatTim(), m.getPpr());
	}

	/**
	 * Closes the open role at the given time with the reported used length and ticket count, then
	 * inserts a new open role of the reported length; with no open role, only the new one is
	 * created.
	 */
	void updatePaperRoleInDatabase(Pdm pdm, OffsetDateTime time, PaperRoleChangeDto paperRoleInfo) {

		// close current paper role
		findCurrentPaperRole(pdm).ifPresent(paperRole -> {
			paperRole.setOutTime(time);
			paperRole.setUsedLength(paperRoleInfo.used());
			paperRole.setTickets(paperRoleInfo.tickets());
		});

		// start new paper role
		PaperRole newRole = new PaperRole();
		newRole.setInTime(time);
		newRole.setRoleLength(paperRoleInfo.length());
		newRole.setPdm(pdm);
		// Both counters start at zero until the next usage report overwrites them.
		newRole.setTickets(0);
		newRole.setUsedLength(0f);
		paperRoleRepo.save(newRole);
	}
}
