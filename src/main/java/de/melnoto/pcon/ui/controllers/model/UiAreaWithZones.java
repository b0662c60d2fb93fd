package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.zone.Zone;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Data object representing an area with a list of parking zones. (If the list is empty or
 * containing item representing a default zone depends on the caller.)
 */
@Schema(name = "AreaWithZones", description = "An area with zone. The list of zones may be not complete (affected by filter). Depends on API.")
public class UiAreaWithZones extends UiArea {
	private List<UiZone2> zones;
	
	/**
	 * Default constructor (see JSON deserialization).
	 */
	public UiAreaWithZones() {
	}
	
	/**
	 * Creates an data object representing an area with an empty zone list
	 * ({@link #getZones()} returns an empty list).
	 * @param area Area entity.
	 */
	public UiAreaWithZones(Area area) {
		super(area);
		// Starts with an empty, mutable list, so zones can be added later.
		this.zones = new LinkedList<>();
	}
	
	/**
	 * Creates an data object representing an area with a list of filtered zones. For the caller
	 * it might make no difference to send all or filtered.
	 * @param area Full area representation.
	 * @param zones Filtered list of zones.
	 */
	public UiAreaWithZones(Area area, List<Zone> zones) {
		super(area);
		// Each zone is wrapped in UiZone2 and collected into a new list. Later changes to the
		// passed list do not show here.
		this.zones = zones.stream().map(UiZone2::new).collect(Collectors.toList());
	}

	public List<UiZone2> getZones() {
		return zones;
	}
	
	/**
	 * Replaces the list as given, without copying or converting it.
	 */
	public void setZones(List<UiZone2> zones) {
		this.zones = zones;
	}
}
