package de.melnoto.pcontrol.ui.service.results;

import de.melnoto.pcon.model.AlertType;

/**
 * Helper class that holds a PDM with its area, location and alert type.
 *
 */
public class ResultPdmWithAlertStatus {

	private int pdmId;
	private int pdmNumber;
	private String pdmName;
	private int areaId;
	private String areaName;
	/**
	 * Boxed so a PDM without coordinates can carry null.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * The constructor does not set this, so it stays null until setAlertType is called.
	 */
	private AlertType alertType;

	/**
	 * Constructor
	 *
	 * @param pdmId
	 * @param pdmNumber
	 * @param pdmName
	 * @param areaId
	 * @param areaName
	 * @param latitude
	 * @param longitude
	 */
	public ResultPdmWithAlertStatus(int pdmId, int pdmNumber, String pdmName, int areaId, String areaName,
			Double latitude, Double longitude) {
		this.pdmId = pdmId;
		this.pdmNumber = pdmNumber;
		this.pdmName = pdmName;
		this.areaId = areaId;
		this.areaName = areaName;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * @return the pdmId
	 */
	public int getPdmId() {
		return pdmId;
	}

	/**
	 * @param pdmId the pdmId to set
	 */
	public void setPdmId(int pdmId) {
		this.pdmId = pdmId;
	}

	/**
	 * @return the pdmNumber
	 */
	public int getPdmNumber() {
		return pdmNumber;
	}

	/**
	 * @param pdmNumber the pdmNumber to set
	 */
	public void setPdmNumber(int pdmNumber) {
		this.pdmNumber = pdmNumber;
	}

	/**
	 * @return the pdmName
	 */
	public String getPdmName() {
		return pdmName;
	}

	/**
	 * @param pdmName the pdmName to set
	 */
	public void setPdmName(String pdmName) {
		this.pdmName = pdmName;
	}

	/**
	 * @return the areaId
	 */
	public int getAreaId() {
		return areaId;
	}

	/**
	 * @param areaId the areaId to set
	 */
	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	/**
	 * @return the areaName
	 */
	public String getAreaName() {
		return areaName;
	}

	/**
	 * @param areaName the areaName to set
	 */
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	/**
	 * @return the latitude
	 */
	public Double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public Double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the alertType
	 */
	public AlertType getAlertType() {
		return alertType;
	}

	/**
	 * @param alertType the alertType to set
	 */
	public void setAlertType(AlertType alertType) {
		this.alertType = alertType;
	}


}
