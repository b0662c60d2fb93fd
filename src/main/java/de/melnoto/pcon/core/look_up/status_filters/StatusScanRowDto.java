package de.melnoto.pcon.core.look_up.status_filters;

import java.util.Set;

/**
 * A DTO for the record from scanning the status part of the logbook table.
 */
class StatusScanRowDto {
	/**
	 * This is a primitive int, unlike the Integer in StatusFilterLookupDto. A SQL NULL area
	 * arrives here as 0.
	 */
	private int area;
	private Set<Short> statuses;
	
	public int getArea() {
		return area;
	}
	public void setArea(int area) {
		this.area = area;
	}
	public Set<Short> getStatuses() {
		return statuses;
	}
	public void setStatuses(Set<Short> statuses) {
		this.statuses = statuses;
	}
	
}
