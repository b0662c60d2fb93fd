/*
 * Pairs an area id with the set of status message numbers found in that area.
 */
package de.melnoto.pcon.core.look_up.status_filters;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * The status message numbers found in an area.
 *
 */
public class StatusFilterLookupDto {
	/**
	 * These short property names are the keys written to and read back from the cached JSON value.
	 */
	@JsonProperty("area")
	private Integer area;
	@JsonProperty("st")
	private Set<Short> statuses;

	public Integer getArea() {
		return area;
	}

	public void setArea(Integer area) {
		this.area = area;
	}

	public Set<Short> getStatuses() {
		return statuses;
	}

	public void setStatuses(Set<Short> statuses) {
		this.statuses = statuses;
	}

}
