/*
 * Lists the open status messages of a set of PDMs, grouped per PDM as view objects, and lets a
 * user confirm, acquire or release a single message. Listing and confirming both query open
 * messages through pdmStatusRepo with the same support-role flag, so a user can confirm only what
 * the list could show them. Confirming deletes the status record, while acquiring and releasing
 * only change the acquirer on the loaded record inside the transaction, with no explicit save
 * call. Every action reports its outcome as a SolveMessageResult.
 */
package de.melnoto.pcon.core.open_messages;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.MessageConfigDefault;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmStatus;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.repositories.PdmStatusRepository;
import de.melnoto.pcon.ui.controllers.model.UiStatusMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OpenMessagesService {
	
	private final SecurityService securityService;
	private final PdmStatusRepository pdmStatusRepo;
	
	public OpenMessagesService(SecurityService securityService, PdmStatusRepository pdmStatusRepo) {
		this.securityService = securityService;
		this.pdmStatusRepo = pdmStatusRepo;
	}

	/**
	 * NOT_OPEN means no matching open message was found, LOCKED means the message exists but this
	 * user may not confirm it, and DONE means the action was applied.
	 */
	public enum SolveMessageResult {
		DONE, NOT_OPEN, LOCKED
	};

	public Map<Pdm, List<UiStatusMessage>> listUiOpenMessages(KcUser user, Collection<Pdm> pdms) {
		// The same flag is passed in solveMessage, so the listed set and the confirmable set agree
		// for a given user.
		var showAllStatusMessages = user.hasRole(UserRole.ROLE_PCON_SUPPORT);
		var canConfirmAllStatus = user.hasRole(UserRole.ROLE_PCON_CONFIRM_STATUS);

		var openMessages = pdmStatusRepo.findOpenStatusMessages(pdms, showAllStatusMessages);	
		// Group by PDM and map to view object
		var result = new HashMap<Pdm, List<UiStatusMessage>>();
		var userResolver = securityService.createUserResolver();
		for (var om : openMessages) {
			// A list is created only when a PDM's first message arrives, so PDMs with no open
			// messages are absent from the map rather than mapped to an empty list.
			var omSet = result.computeIfAbsent(om.status().getPdm(), pdm -> new LinkedList<>());
			var uiOm = new UiStatusMessage(om.status(), om.userConfig(), user.timeZone(), userResolver);
			// Users with the confirm-status role see every message as manually confirmable, which
			// matches solveMessage letting that role confirm any message.
			if (canConfirmAllStatus) {
				uiOm.setManual(true);
			}
			omSet.add(uiOm);
		}
		return result;
	}

	@Transactional
	public SolveMessageResult solveMessage(Pdm pdm, short msgNr, KcUser user) {
		var showAllStatusMessages = user.hasRole(UserRole.ROLE_PCON_SUPPORT);
		var openMessageList = pdmStatusRepo.findOpenStatusMessages(List.of(pdm), showAllStatusMessages);

		// CollectionUtils.isEmpty is true for null as well as for an empty list, so both cases
		// return NOT_OPEN.
		if (CollectionUtils.isEmpty(openMessageList)) {
			return SolveMessageResult.NOT_OPEN;
		}

		// Check that message is in open message list
		Optional<PdmStatusRepository.PdmStatusWithUserConfig> omo = openMessageList.stream()
				.filter(t -> {
					MessageConfigDefault mcd = t.defaultConfig();
					// The message number is compared as a short against msgNr, and only the first
					// match is used.
					return mcd.getNumber().shortValue() == msgNr;
				})
				.findFirst();

		if (omo.isEmpty()) {
			return SolveMessageResult.NOT_OPEN;
		}

		// Check whether message can be manually confirmed
		var om = omo.get();
		boolean canBeSolved = user.hasRole(UserRole.ROLE_PCON_CONFIRM_STATUS);
		if (!canBeSolved) {
			// A user-specific config overrides the default's manual flag; the default applies only
			// when no user config exists.
			if (om.userConfig() == null) {
				canBeSolved = om.defaultConfig().isManual();
			} else {
				canBeSolved = om.userConfig().isManual();
			}
		}

		if (!canBeSolved) {
			return SolveMessageResult.LOCKED;
		}

		// Confirmation logic
		pdmStatusRepo.delete(om.status());
		return SolveMessageResult.DONE;
	}

	@Transactional
	public SolveMessageResult acquireMessage(Pdm pdm, short msgNr) {
		// try to load pdm_status_db record
		Optional<PdmStatus> ms = pdmStatusRepo.findByPdmAndMessageConfigNumber(pdm, msgNr);

		// if record for (pdm, msgNr) exists
		if (ms.isPresent()) {
			// update acquirer
			var currentRtbUser = securityService.currentUser();
			// Unlike solveMessage, acquiring checks no role and does not use the open-message
			// query; it looks up the record directly by PDM and message number.
			var currentDbUser = securityService.getUserByKeycloakId(currentRtbUser.id());
			ms.get().setAcquirer(currentDbUser);
			return SolveMessageResult.DONE;
		}

		return SolveMessageResult.NOT_OPEN;
	}

	@Transactional
	public SolveMessageResult releaseMessage(Pdm pdm, short msgNr) {
		// try to load pdm_status_db record
		Optional<PdmStatus> ms = pdmStatusRepo.findByPdmAndMessageConfigNumber(pdm, msgNr);

		// if record for (pdm, msgNr) exists
		if (ms.isPresent()) {
			// The acquirer is cleared whoever set it.
			ms.get().setAcquirer(null);
			return SolveMessageResult.DONE;
		}

		return SolveMessageResult.NOT_OPEN;
	}
	
}
