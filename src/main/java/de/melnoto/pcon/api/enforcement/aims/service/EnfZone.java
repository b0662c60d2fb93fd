package de.melnoto.pcon.api.enforcement.aims.service;

import de.melnoto.pcon.model.zone.Zone;

/**
 * Zone available for enforcement, as listed to AIMS clients.
 */
public class EnfZone {

	private Integer id;

	private String name;

	public EnfZone(Zone zone) {
		this.id = zone.getId();
		this.name = zone.getName();
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
