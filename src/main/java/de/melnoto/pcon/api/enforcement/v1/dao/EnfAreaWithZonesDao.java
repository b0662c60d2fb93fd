/*
 * Extends the area view with the area's zones that pass the enforcement filter. In XML they appear
 * inside a zones wrapper, with one zone element per entry.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import de.melnoto.pcon.model.Area;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.stream.Collectors;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name = "AreaAndZones", description = "Area with zones")
public class EnfAreaWithZonesDao extends EnfAreaDao {

    @Schema(description = "Zones available for enforcement")
    @JacksonXmlElementWrapper(localName = "zones")
    @JacksonXmlProperty(localName = "zone")
    private List<EnfZoneDao> zones;
    
    public EnfAreaWithZonesDao(Area area) {
        
        super(area);
        // The predicate drops null zones and zones set to DISABLED. A zone with a null mode is
        // kept, and EnfZoneDao then reports it as DISABLED. An area whose zones are all filtered
        // out still gets an empty list, not null.
        zones = area.getZones().stream()
                .filter(EnfZoneDao.enforecmentEnabled)
                .map(EnfZoneDao::new)
                .collect(Collectors.toList());
    }

    public List<EnfZoneDao> getZones() {
        return zones;
    }    
}
