/*
 * Holds one cached row: its database id, the status numbers per area, and the highest logbook id
 * already scanned.
 */
package de.melnoto.pcon.core.look_up.status_filters;

import java.util.LinkedList;
import java.util.List;

/**
 * A DTO for the cached status filter meta-data.
 *
 */
class CacheStatusFiltersDto {

	private Integer id;
	private List<StatusFilterLookupDto> areas;
	private Long lastUsedId;

	/**
	 * Leaves id null, which the service reads as "no row yet" and inserts; lastUsedId 0 makes the
	 * first scan start from id 0.
	 */
	static final CacheStatusFiltersDto makeDefault() {
		CacheStatusFiltersDto obj = new CacheStatusFiltersDto();

		obj.setLastUsedId(0L);
		obj.setAreas(new LinkedList<>());

		return obj;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public List<StatusFilterLookupDto> getAreas() {
		return areas;
	}

	public void setAreas(List<StatusFilterLookupDto> areas) {
		this.areas = areas;
	}

	public Long getLastUsedId() {
		return lastUsedId;
	}

	public void setLastUsedId(Long lastUsedId) {
		this.lastUsedId = lastUsedId;
	}

}
