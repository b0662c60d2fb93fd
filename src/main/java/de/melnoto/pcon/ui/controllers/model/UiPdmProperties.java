package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmOperationalMode;

/**
 * The UI object to display a PDM.
 */
public class UiPdmProperties {
	/** PDM name visible to enforcers and visitors. */
	private String name;
	/** Contact phone number. */
	private String phoneNumber;
	/** Geo coordinates designating the technical install location. */
	private String geoLocation;
	/** Zone of the area assigned to the PDM. */
	private Integer parkingZone;
	/** Operataional mode tells how a PDM can be used. */
	@JsonFormat(shape = JsonFormat.Shape.NUMBER)
	private PdmOperationalMode opMode;
	/** Tax ids of the PDM. */
	private String taxBpdn;
	private String taxEdid;
	
	/**
	 * Default constructor
	 */
	public UiPdmProperties() {
	}

	/**
	 * Constructor, create an UI object from an model object.
	 * @param pdm PDM entity.
	 */
	public UiPdmProperties(Pdm pdm) {
		this.name = pdm.getName();
		this.phoneNumber = pdm.getPhoneNumber();
		// The PDM must have a zone. Only the zone's id is kept.
		this.parkingZone = pdm.getZone().getId();
		// geoLocation is set only when both coordinates exist, written as "latitude, longitude".
		// For example, 50.1 and 8.6 give "50.1, 8.6". Otherwise it stays null.
		if (pdm.getLongitude() != null && pdm.getLatitude() != null) {
			geoLocation = pdm.getLatitude() + ", " + pdm.getLongitude();
		}
		this.opMode = pdm.getOpMode();
		this.taxBpdn = pdm.getTaxBpdn();
		this.taxEdid = pdm.getTaxEdid();
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getGeoLocation() {
		return geoLocation;
	}

	public void setGeoLocation(String geoLocation) {
		this.geoLocation = geoLocation;
	}

	public Integer getParkingZone() {
		return parkingZone;
	}

	public void setParkingZone(Integer parkingZone) {
		this.parkingZone = parkingZone;
	}

	public PdmOperationalMode getOpMode() {
		return opMode;
	}
	
	public void setOpMode(PdmOperationalMode mode) {
		this.opMode = mode;
	}

	public String getTaxBpdn() {
		return taxBpdn;
	}

	public void setTaxBpdn(String taxBpdn) {
		this.taxBpdn = taxBpdn;
	}

	public String getTaxEdid() {
		return taxEdid;
	}

	public void setTaxEdid(String taxEdid) {
		this.taxEdid = taxEdid;
	}
}
