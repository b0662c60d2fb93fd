/*
 * Root of the cash box export, a list of per-PDM entries that is named cashBoxLevels at the top
 * level.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name="PdmsWithCashbox", description = "List of PDMs which contain at least one cash box.")
@JsonRootName("cashBoxLevels")
class ExportedCashBoxLevels {

    /**
     * The field is exposed as "pdms" in JSON, and in XML as a pdms wrapper holding one pdm element
     * per entry.
     */
    @JacksonXmlElementWrapper(localName = "pdms")
    @JacksonXmlProperty(localName = "pdm" )
    @JsonProperty("pdms")
    private List<ExportedPdmCashBoxesDao> list;

    protected ExportedCashBoxLevels(List<ExportedPdmCashBoxesDao> list) {
        this.list = list;
    }

    public List<ExportedPdmCashBoxesDao> getList() {
        return list;
    }
}
