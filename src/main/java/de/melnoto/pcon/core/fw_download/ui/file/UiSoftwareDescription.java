/*
 * Read-only UI view of a SoftwareDescription. The superclass copies the editable name, version,
 * note and visibility, and this class adds id, file name, device type, model, area id, creation
 * time and author. The creation time is converted into the caller's ZoneId, the author is resolved
 * through KeycloakUserResolver into a UiUser, and inUse comes from the caller, not from the
 * entity.
 */
package de.melnoto.pcon.core.fw_download.ui.file;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.model.download.DeviceType;
import de.melnoto.pcon.model.download.SoftwareDescription;
import de.melnoto.pcon.ui.controllers.model.UiUser;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * A software description as listed in the UI, with its creation time in the user's time zone.
 */
class UiSoftwareDescription extends UiSoftwareDescriptionEditable {
	private int id;
	private String fileName;
	private DeviceType deviceType;
	private String model;
	private Integer area;
	private LocalDateTime created;
	private UiUser author;
	private boolean inUse;


	public UiSoftwareDescription(SoftwareDescription swd, ZoneId timeZone, boolean inUse, KeycloakUserResolver userResolver) {
		// Fills the editable part first, from the same entity.
		super(swd);
		this.id = swd.getId();
		this.fileName = swd.getFileName();
		this.deviceType = swd.getDeviceType();
		this.model = swd.getModel();
		// A global description has no area.
		this.area = swd.getArea() == null ? null : swd.getArea().getId();
		// A missing creation time stays null; otherwise DateTimeUtils converts it into the given
		// time zone.
		this.created = swd.getTimeCreated() == null ? null : DateTimeUtils.toLocalDateTime(swd.getTimeCreated(), timeZone);
		// The resolver is called only when the description has an author.
		this.author = swd.getAuthor() == null ? null : new UiUser(userResolver.resolve(swd.getAuthor()));
		this.inUse = inUse;
	}


	public int getId() {
		return id;
	}


	public String getFileName() {
		return fileName;
	}


	/**
	 * Clients receive the device type as its ordinal number.
	 */
	@JsonProperty("deviceType")
	public int getDeviceTypeJson() {
		// The ordinal follows the declaration order of DeviceType, so reordering its constants
		// changes the numbers clients receive; a null device type throws here.
		return deviceType.ordinal();
	}


	public String getModel() {
		return model;
	}


	public Integer getArea() {
		return area;
	}


	public LocalDateTime getCreated() {
		return created;
	}


	public UiUser getAuthor() {
		return author;
	}


	public boolean isInUse() {
		return inUse;
	}
}
