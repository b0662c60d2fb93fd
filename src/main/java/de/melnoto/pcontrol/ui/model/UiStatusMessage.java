package de.melnoto.pcontrol.ui.model;

/**
 * Status message data sent to the UI.
 */
public class UiStatusMessage {

	private long messageId;
	/**
	 * The ordinal of an AlertType, as set by PdmStatusPanelModel.insert.
	 */
	private int alertType;
	/**
	 * pdmTimeStamp and pdmTimeMs are set separately, and nothing here keeps them consistent.
	 */
	private String pdmTimeStamp;
	private long pdmTimeMs;
	private boolean manualClearing;
	private String text;

	/**
	 * Constructor
	 */
	public UiStatusMessage() {
		// -1 marks a message without an id until setMessageId is called.
		messageId = -1l;
	}

	/**
	 * @param openMessageId the openMessageId to set
	 */
	public void setMessageId(long openMessageId) {
		this.messageId = openMessageId;
	}

	/**
	 * @return the messageId
	 */
	public long getMessageId() {
		return messageId;
	}

	/**
	 * @return the alertType
	 */
	public int getAlertType() {
		return alertType;
	}

	/**
	 * @param alertType the alertType to set
	 */
	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}

	/**
	 * @return the pdmTimeStamp
	 */
	public String getPdmTimeStamp() {
		return pdmTimeStamp;
	}

	/**
	 * @param pdmTimeStamp the pdmTimeStamp to set
	 */
	public void setPdmTimeStamp(String pdmTimeStamp) {
		this.pdmTimeStamp = pdmTimeStamp;
	}

	/**
	 * @return the pdmTimeMs
	 */
	public long getPdmTimeMs() {
		return pdmTimeMs;
	}

	/**
	 * @param pdmTimeMs the pdmTimeMs to set
	 */
	public void setPdmTimeMs(long pdmTimeMs) {
		this.pdmTimeMs = pdmTimeMs;
	}

	/**
	 * @return the manualClearing
	 */
	public boolean isManualClearing() {
		return manualClearing;
	}

	/**
	 * @param manualClearing the manualClearing to set
	 */
	public void setManualClearing(boolean manualClearing) {
		this.manualClearing = manualClearing;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

}
