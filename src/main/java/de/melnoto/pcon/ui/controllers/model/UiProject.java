/*
 * Plain holder grouping the areas, zones and PDMs of one project; each setter stores the given
 * collection as is, and each getter returns that same instance.
 */
package de.melnoto.pcon.ui.controllers.model;

import java.util.Collection;

/**
 * Areas, zones and PDMs of a project.
 */
public class UiProject {

    private Collection<UiArea> areas;

    /**
     * Zones use UiZone2, which carries its area only as an id.
     */
    private Collection<UiZone2> zones;

    private Collection<UiPdm> pdms;

    public Collection<UiArea> getAreas() {
        return areas;
    }

    public void setAreas(Collection<UiArea> areas) {
        this.areas = areas;
    }

    public Collection<UiZone2> getZones() {
        return zones;
    }

    public void setZones(Collection<UiZone2> zones) {
        this.zones = zones;
    }

    public Collection<UiPdm> getPdms() {
        return pdms;
    }

    public void setPdms(Collection<UiPdm> pdms) {
        this.pdms = pdms;
    }

}
