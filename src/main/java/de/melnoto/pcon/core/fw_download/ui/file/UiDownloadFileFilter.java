/*
 * Holds filter values for a file listing (an area id, a device type and a search text) with plain
 * getters and setters.
 */
package de.melnoto.pcon.core.fw_download.ui.file;

import de.melnoto.pcon.model.download.DeviceType;

class UiDownloadFileFilter {
	/**
	 * As a primitive int, area reads as 0 when it was never set.
	 */
	private int area;
	private DeviceType deviceType;
	private String search;


	public int getArea() {
		return area;
	}


	public void setArea(int area) {
		this.area = area;
	}


	public DeviceType getDeviceType() {
		return deviceType;
	}


	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}


	public String getSearch() {
		return search;
	}


	public void setSearch(String search) {
		this.search = search;
	}
}
