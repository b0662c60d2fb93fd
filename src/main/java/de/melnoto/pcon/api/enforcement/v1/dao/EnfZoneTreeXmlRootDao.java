/*
 * Wraps the areas, each with its enforceable zones, in a root object named areas. Wrapping is
 * turned off, so XML lists each entry as an area element directly under the root.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonRootName("areas")
@Schema(name = "EnforcementZoneTreeRoot",
        description = "Tree of <i>Areas</i> and <i>Zones</i> eligible for enforcement."
)
public class EnfZoneTreeXmlRootDao {

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "area")
    @Schema(description = "Areas having zones eligible for enforcement.")
    private List<EnfAreaWithZonesDao> areas;

    public EnfZoneTreeXmlRootDao(List<EnfAreaWithZonesDao> areas) {
        // Keeps the given list reference. Zone filtering already happened in each area's
        // constructor, and areas left with no zones are not removed here.
        this.areas = areas;
    }

    public List<EnfAreaWithZonesDao> getAreas() {
        return areas;
    }
}
