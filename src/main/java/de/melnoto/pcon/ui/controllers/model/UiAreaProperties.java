package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.zone.Zone;

/**
 * Parking area UI data type.
 */
public class UiAreaProperties {
	private String name;
	private String timeZone;
	private Integer defaultParkingZone;
	
	/**
	 * Default constructor
	 */
	public UiAreaProperties() {
	}

	/**
	 * Constructor, create an UI object from an model object.
	 * @param area Area entity.
	 */
	public UiAreaProperties(Area area) {
		this.name = area.getName();
		this.timeZone = area.getTimeZoneName();
		// Id of a zone flagged as default, or -1 when none is. If several zones are flagged,
		// findAny may return any of them.
		this.defaultParkingZone = area.getZones().stream().filter(Zone::getIsDefaultZone).findAny().map(Zone::getId).orElse(-1);
	}
	
	public String getName() {
		return name;
	}

	public String getTimeZone() {
		return timeZone;
	}
	
	public Integer getDefaultParkingZone() {
		return defaultParkingZone;
	}
}
