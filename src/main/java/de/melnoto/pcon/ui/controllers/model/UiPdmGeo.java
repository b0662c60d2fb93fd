/*
 * Copies a PDM's id, coordinates and zone id into an immutable view for the map.
 */
package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.model.Pdm;

/**
 * A PDM with its position and zone, as the UI map lists it.
 */
public class UiPdmGeo {

    private final Integer id;

    private final Double latitude;

    private final Double longitude;

    private final Integer zone;

    public UiPdmGeo(Pdm pdm) {
        this.id = pdm.getId();
        this.latitude = pdm.getLatitude();
        this.longitude = pdm.getLongitude();
        // A PDM without a zone gives a null zone id; getZone() is read a second time only when the
        // first read was non-null.
        this.zone = pdm.getZone() == null ? null : pdm.getZone().getId();
    }

    public Integer getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Integer getZone() {
        return zone;
    }
}
