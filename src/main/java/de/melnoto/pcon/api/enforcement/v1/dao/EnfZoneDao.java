/*
 * Copies a zone model's id, name, description, color and enforcement mode for enforcement clients.
 * It also holds the predicate that decides which zones are listed at all. The mode is sent as the
 * enum's ordinal, not its name.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import com.fasterxml.jackson.annotation.JsonRootName;

import de.melnoto.pcon.model.zone.EnforcementMode;
import de.melnoto.pcon.model.zone.Zone;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.function.Predicate;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name = "Zone", description = "Enforcement zone")
@JsonRootName("zone")
public class EnfZoneDao {

    /**
     * Rejects null zones and zones set to DISABLED. A zone with no mode passes, because DISABLED
     * is never equal to null.
     */
    public static final Predicate<Zone> enforecmentEnabled = (z) -> z != null && EnforcementMode.DISABLED != z.getEnforcementMode();

    @Schema(description = "Zone unique ID.")
    @JacksonXmlProperty(isAttribute = true)
    private Integer id;

    @Schema(description = "Zone's name.")
    private String name;

    @Schema(description = "User's description of the zone.")
    private String description;

    @Schema(description = "User's preferred color of the zone.")
    private String color;

    @Schema(description = "Enforcement mode applied here.")
    private int enfMode;

    public EnfZoneDao(Zone zone) {
        this.id = zone.getId();
        this.name = zone.getName();
        this.description = zone.getDescription();
        this.color = zone.getColor();
        // A missing mode is sent as DISABLED's ordinal, so clients cannot tell it apart from an
        // explicit DISABLED. Reordering EnforcementMode would change the numbers that are sent.
        this.enfMode = zone.getEnforcementMode() != null
                ? zone.getEnforcementMode().ordinal()
                : EnforcementMode.DISABLED.ordinal();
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

    public int getEnfMode() {
        return enfMode;
    }
}
