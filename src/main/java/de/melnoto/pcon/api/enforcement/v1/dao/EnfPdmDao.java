/*
 * Describes a park and display machine by its id, number and name. In XML, id and nr become
 * attributes and the name becomes the element's text. An instance can be filled from a Pdm model
 * or from raw values. The no-argument constructor leaves id and number at 0 and name at null.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import de.melnoto.pcon.model.Pdm;

import io.swagger.v3.oas.annotations.media.Schema;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

@Schema(name = "Pdm", description = "Park and Display Machine")
public class EnfPdmDao {

    @Schema(description = "Id of the PDM.")
    @JacksonXmlProperty(isAttribute = true)
    private int id;

    @Schema(description = "Number of the PDM.")
    @JacksonXmlProperty(localName = "nr", isAttribute = true)
    private int number;

    @Schema(description = "Name of the PDM.")
    @JacksonXmlText
    private String name;

    public EnfPdmDao() {
    }

    public EnfPdmDao(Pdm pdm) {

        this.id = pdm.getId();
        this.number = pdm.getNumber();
        this.name = pdm.getName();
    }

    public EnfPdmDao(int id, int number, String name) {
        
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
