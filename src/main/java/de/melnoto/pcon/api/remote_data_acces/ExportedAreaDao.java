/*
 * Maps an Area entity to its export form: id, name, time zone name and a flat list of PDMs. Id and
 * time zone are written as XML attributes, and the PDMs are written inside a pdms wrapper element
 * as pdm elements.
 */
package de.melnoto.pcon.api.remote_data_acces;

import de.melnoto.pcon.model.Area;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name = "Area", description = "Geographical group of PDMs. Typically one town.")
class ExportedAreaDao {

    @Schema(description = "Area number")
    @JacksonXmlProperty(isAttribute = true)
    private int id;
    @Schema(description = "Area name")
    private String name;
    @Schema(description = "Time zone", example = "Europe/Berlin")
    @JacksonXmlProperty(isAttribute = true)
    private String timeZone;
    @Schema(description = "PDMs belonging to the area")
    @JacksonXmlElementWrapper(localName = "pdms")
    @JacksonXmlProperty(localName = "pdm")
    private List<ExportedPdmDao> pdms;

    public ExportedAreaDao(Area area) {
        this.id = area.getId();
        this.name = area.getName();
        this.timeZone = area.getTimeZoneName();
        // Zones are flattened away: the PDMs of all zones are concatenated in zone order, and the
        // zone grouping is not kept in the export.
        this.pdms = area.getZones().stream()
                .flatMap(z -> z.getPdms().stream())
                .map(ExportedPdmDao::new)
                .toList();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public List<ExportedPdmDao> getPdms() {
        return pdms;
    }
}
