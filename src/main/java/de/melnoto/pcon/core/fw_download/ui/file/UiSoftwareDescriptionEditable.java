/*
 * Carries the user-editable fields of a SoftwareDescription: copied from the entity for display,
 * or created empty and filled through setters when changes arrive.
 */
package de.melnoto.pcon.core.fw_download.ui.file;

import de.melnoto.pcon.model.download.SoftwareDescription;

/**
 * Properties of a software description the user may change.
 */
class UiSoftwareDescriptionEditable {
	private String name;
	private String version;
	private String description;
	private Boolean visible;


	/**
	 * Leaves every field null until a setter fills it.
	 */
	public UiSoftwareDescriptionEditable() {
	}


	public UiSoftwareDescriptionEditable(SoftwareDescription swd) {
		this.name = swd.getName();
		this.version = swd.getVersion();
		// The entity's note is exposed under the name description.
		this.description = swd.getNote();
		// Kept as Boolean, so null remains possible.
		this.visible = swd.getVisible();
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getVersion() {
		return version;
	}


	public void setVersion(String version) {
		this.version = version;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public Boolean getVisible() {
		return visible;
	}


	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
}
