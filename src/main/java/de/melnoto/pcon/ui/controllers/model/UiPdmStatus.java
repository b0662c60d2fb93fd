package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonGetter;

import de.melnoto.pcon.model.AlertType;

/**
 * Alert status of a PDM.
 */
public class UiPdmStatus {
	/** Id of the PDM. */
	private Integer id;
	/** Alert level of the PDM. */
	private AlertType alert;
	
	public UiPdmStatus(Integer id, AlertType alert) {
		this.id = id;
		this.alert = alert;
	}

	@JsonGetter("alert")
	public Integer getAlertJson() {
		// The alert is sent as the enum ordinal, so reordering the AlertType constants changes the
		// numbers clients receive.
		return alert == null ? null : alert.ordinal();
	}
	
	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	public AlertType getAlert() {
		return alert;
	}
	
	public void setAlert(AlertType alert) {
		this.alert = alert;
	}
}
