package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.model.Area;

/**
 * Area class to display a parking area in the UI.
 */
public class UiArea extends UiAreaProperties {
	/**
	 * Entity id of the area; stays 0 when the default constructor is used.
	 */
	private int id;

	/**
	 * Default constructor
	 */
	public UiArea() {
	}

	/**
	 * Create an UI model from entity
	 * @param area Area for conversion
	 */
	public UiArea(Area area) {
		super(area);
		this.id = area.getId();
	}

	public int getId() {
		return id;
	}
}
