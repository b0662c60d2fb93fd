/*
 * Collects PDM status entries as UI messages for a panel and counts them by alert level. Each
 * insert appends one message and raises at most one counter, so the counters track what has been
 * inserted. The message list is handed out directly, and the counts are read through getters.
 */
package de.melnoto.pcontrol.ui.model;

import de.melnoto.pcon.model.PdmStatus;

import java.util.ArrayList;
import java.util.List;

public class PdmStatusPanelModel {

	private final List<UiStatusMessage> statusMessages;

	private int countOk = 0;
	private int countInfo = 0;
	private int countWarn = 0;
	private int countError = 0;
	private int countCrit = 0;
	private int countNew = 0;

	public PdmStatusPanelModel() {
		this.statusMessages = new ArrayList<>();
	}

	public void insert(PdmStatus status, String messageText, Boolean userManualClering) {
		final UiStatusMessage message = new UiStatusMessage();
		message.setMessageId(status.getId());
		// The alert type is stored as its ordinal, so the number seen by the UI depends on the
		// declaration order of AlertType.
		message.setAlertType(status.getMessageConfig().getAlertType().ordinal());
		// A null argument falls back to the manual flag of the message config, while a non-null
		// value overrides it.
		if (userManualClering == null) {
			message.setManualClearing(status.getMessageConfig().isManual());
		} else {
			message.setManualClearing(userManualClering);
		}
		message.setText(messageText);
		// An alert type without a case still adds the message but changes no counter.
		switch (status.getStatusMessage().getMessageConfig().getAlertType()) {
			case NONE:
				this.countOk++;
				break;
			case INFO:
				this.countInfo++;
				break;
			case WARNING:
				this.countWarn++;
				break;
			case ERROR:
				this.countError++;
				break;
			case CRITICAL:
				this.countCrit++;
				break;
			case NEW:
				this.countNew++;
				break;
			default:
				break;
		}
		this.statusMessages.add(message);
	}

	public List<UiStatusMessage> getStatusMessages() {
		// This is the internal list, so changes made by the caller alter the model.
		return statusMessages;
	}

	/**
	 * @return the countOk
	 */
	public int getCountOk() {
		return countOk;
	}

	/**
	 * @return the countInfo
	 */
	public int getCountInfo() {
		return countInfo;
	}

	/**
	 * @return the countWarn
	 */
	public int getCountWarn() {
		return countWarn;
	}

	/**
	 * @return the countError
	 */
	public int getCountError() {
		return countError;
	}

	/**
	 * @return the countCrit
	 */
	public int getCountCrit() {
		return countCrit;
	}

	/**
	 * @return the countNew
	 */
	public int getCountNew() {
		return countNew;
	}

}
