/*
 * Flattened, read-only view of a Zone for the API. The constructor copies the id, name,
 * description, color, enforcement mode and default flag, and reduces the owning area to its id.
 * Only getters are exposed. The Schema annotations document each field for the generated OpenAPI
 * description.
 */
package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.zone.EnforcementMode;
import de.melnoto.pcon.model.zone.Zone;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "Zone",
    description = "A holder for multiple PDMs typically in the same geographical region " +
        "(town, quarter, ...).")
public class UiZone2 {

    /**
     * The descriptions sit in the Schema description attribute. JSON keys follow the field names,
     * except enfMode and def.
     */
    @Schema(description = "Id of the zone.")
    private Integer id;

    @Schema(description = "Name of the zone.")
    private String name;

    @Schema(description = "Description of the zone.")
    private String description;

    @Schema(description = "A color which user assigned to his zone. It is in HTML format #XXXXXX.")
    private String color;

    /**
     * Holds only the area's id, not a nested object as UiZone does.
     */
    @Schema(description = "Id of owning area.")
    private Integer area;

    @Schema(description = "Allowed enforcement mode.")
    @JsonProperty("enfMode")
    private EnforcementMode enforcementMode;

    @Schema(description = "Default zone.")
    @JsonProperty("def")
    private Boolean defaultZone;

    /**
     * Requires the zone to have an area, because getArea().getId() is called without a check; a
     * zone without an area throws NullPointerException here, whereas UiZone accepts one.
     */
    public UiZone2(Zone z) {
        this.id = z.getId();
        this.name = z.getName();
        this.description = z.getDescription();
        this.color = z.getColor();
        this.enforcementMode = z.getEnforcementMode();
        this.area = z.getArea().getId();
        this.defaultZone = z.getIsDefaultZone();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public EnforcementMode getEnforcementMode() {
        return enforcementMode;
    }

    public Integer getArea() {
        return area;
    }

    public Boolean getDefaultZone() {
        return defaultZone;
    }
}
