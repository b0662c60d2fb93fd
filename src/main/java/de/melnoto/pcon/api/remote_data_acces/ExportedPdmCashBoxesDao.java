/*
 * Groups cash box levels under one PDM identifier for export. The constructor starts an empty
 * list, and getCashBoxes hands out that same list, so callers fill it by adding to the returned
 * reference.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedList;
import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name = "PdmWithCashbox", description = "A PDM which contains at least one cash box.")
class ExportedPdmCashBoxesDao {
	    
	/**
	 * Exported under the name pdm instead of pdmId.
	 */
	@Schema(description = "Unique identification of PDM.")
	@JsonProperty("pdm")
	private Integer pdmId;
	
	@Schema(description = "Cash box levels")
    @JacksonXmlElementWrapper(localName = "cashBoxes")
	@JacksonXmlProperty(localName = "cashBox")
    private List<ExportedCashBoxLevel> cashBoxes;
	
	public ExportedPdmCashBoxesDao(Integer id) {
		this.pdmId = id;
		this.cashBoxes = new LinkedList<>();
	}

	public Integer getPdmId() {
		return pdmId;
	}

	public List<ExportedCashBoxLevel> getCashBoxes() {
		return cashBoxes;
	}	
}
