package de.melnoto.pcontrol.ui.model;

/**
 * Holds the PDM and area identity shown for plan-details progress.
 */
public class FwPlanDetailsProgressModel {

	private long pdmId;
	private int pdmNumber;
	private String pdmName;
	private long areaId;
	private int areaNumber;
	private String areaName;

	/**
	 * Constructor
	 */
	public FwPlanDetailsProgressModel() {
		// -1 marks an id or number that has not been set yet. Names stay null until they are set.
		pdmId = -1L;
		pdmNumber = -1;
		pdmName = null;
		areaId = -1L;
		areaNumber = -1;
		areaName = null;
	}

	/**
	 * @return the pdmId
	 */
	public long getPdmId() {
		return pdmId;
	}

	/**
	 * @return the pdmNumber
	 */
	public int getPdmNumber() {
		return pdmNumber;
	}

	/**
	 * @return the pdmName
	 */
	public String getPdmName() {
		return pdmName;
	}

	/**
	 * @return the areaId
	 */
	public long getAreaId() {
		return areaId;
	}

	/**
	 * @return the areaNumber
	 */
	public int getAreaNumber() {
		return areaNumber;
	}

	/**
	 * @return the areaName
	 */
	public String getAreaName() {
		return areaName;
	}

	/**
	 * @param pdmId the pdmId to set
	 */
	public void setPdmId(long pdmId) {
		this.pdmId = pdmId;
	}

	/**
	 * @param pdmNumber the pdmNumber to set
	 */
	public void setPdmNumber(int pdmNumber) {
		this.pdmNumber = pdmNumber;
	}

	/**
	 * @param pdmName the pdmName to set
	 */
	public void setPdmName(String pdmName) {
		this.pdmName = pdmName;
	}

	/**
	 * @param areaId the areaId to set
	 */
	public void setAreaId(long areaId) {
		this.areaId = areaId;
	}

	/**
	 * @param areaNumber the areaNumber to set
	 */
	public void setAreaNumber(int areaNumber) {
		this.areaNumber = areaNumber;
	}

	/**
	 * @param areaName the areaName to set
	 */
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

}
