/*
 * Carries per-device-type counts of software descriptions for the types endpoint, turning the
 * repository's total and visible counts into visible and hidden numbers.
 */
package de.melnoto.pcon.core.fw_download.ui.file;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.download.DeviceType;
import de.melnoto.pcon.repositories.fw_update.DeviceTypeWithCountDao;

class UiDeviceTypeWithCount {
	private DeviceType deviceType;
	private long visible;
	private long hidden;


	public UiDeviceTypeWithCount(DeviceTypeWithCountDao dao) {
		this.deviceType = dao.getDeviceType();
		this.visible = dao.getCountVisible();
		// Hidden is derived as total minus visible: 7 in total with 5 visible gives 2 hidden.
		this.hidden = dao.getCountAll()-dao.getCountVisible();
	}


	/**
	 * In JSON the device type is written as its ordinal number under the key deviceType.
	 */
	@JsonProperty("deviceType")
	public int getDeviceTypeJson() {
		return deviceType.ordinal();
	}


	public DeviceType getDeviceType() {
		return deviceType;
	}


	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}


	public long getVisible() {
		return visible;
	}


	public void setVisible(long visible) {
		this.visible = visible;
	}


	public long getHidden() {
		return hidden;
	}


	public void setHidden(long hidden) {
		this.hidden = hidden;
	}
}
