/*
 * Copies an Area model's id, name and time zone into a read-only view for enforcement responses.
 * The id and timeZone fields become XML attributes and name becomes a child element. All three
 * values are set once in the constructor, and after that the class offers only getters.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import de.melnoto.pcon.model.Area;

import io.swagger.v3.oas.annotations.media.Schema;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name = "Area", description = "Enforcement area",
        subTypes = EnfAreaWithZonesDao.class)
public class EnfAreaDao {

    @Schema(description = "Area id.")
    @JacksonXmlProperty(isAttribute = true)
    private Integer id;

    @Schema(description = "Area name.")
    private String name;
    
    @Schema(description = "Time zone of place where is the area located.")
    @JacksonXmlProperty(isAttribute = true)
    private String timeZone;
    
    public EnfAreaDao(Area area) {
        
        id = area.getId();
        name = area.getName();
        // Keeps the zone's name as a string rather than a ZoneId, so the response carries the text
        // that getTimeZoneName returns.
        timeZone = area.getTimeZoneName();
    }

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
