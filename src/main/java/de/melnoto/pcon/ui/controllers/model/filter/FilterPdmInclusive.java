/*
 * Carries three collections of integer ids as a filter value, which Jackson serialises under the
 * keys zones, areas and pdms. The constructor, getters and setters store each collection by
 * reference as it is passed in.
 */
package de.melnoto.pcon.ui.controllers.model.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public class FilterPdmInclusive {

    @JsonProperty("zones")
    private Collection<Integer> zoneIds;

    @JsonProperty("areas")
    private Collection<Integer> areaIds;

    @JsonProperty("pdms")
    private Collection<Integer> pdmIds;

    /**
     * The argument order is areas, zones, pdms, which differs from the field order, so positional
     * callers must follow it.
     */
    public FilterPdmInclusive(final Collection<Integer> areaIds, final Collection<Integer> zoneIds, final Collection<Integer> pdmIds) {
        this.areaIds = areaIds;
        this.zoneIds = zoneIds;
        this.pdmIds = pdmIds;
    }

    public Collection<Integer> getZoneIds() {
        return zoneIds;
    }

    public void setZoneIds(Collection<Integer> zones) {
        this.zoneIds = zones;
    }

    public Collection<Integer> getAreaIds() {
        return areaIds;
    }

    public void setAreaIds(Collection<Integer> areas) {
        this.areaIds = areas;
    }

    public Collection<Integer> getPdmIds() {
        return pdmIds;
    }

    public void setPdmIds(Collection<Integer> pdms) {
        this.pdmIds = pdms;
    }

}
