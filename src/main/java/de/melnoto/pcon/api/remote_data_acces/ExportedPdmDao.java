/*
 * Copies the exported attributes of a Pdm once, at construction, so later changes to that Pdm do
 * not show here. In XML everything except the name becomes an attribute. For example, id 7, number
 * 12 and name North give <... id="7" nr="12" ...>North</...>, with lat and lon added as
 * attributes.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.Pdm;

import io.swagger.v3.oas.annotations.media.Schema;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

@Schema(name = "PDM", description = "Park and Display Machine.")
class ExportedPdmDao {

	@Schema(description = "PDM's unique number.")
	@JacksonXmlProperty(isAttribute = true)
	private int id;	
	
	@Schema(description = "Number assigned to PDM by user")
	@JacksonXmlProperty(isAttribute = true, localName = "nr")
	private int number;	
	
	@Schema(description = "Name assigned to PDM by user")
	@JacksonXmlText
	private String name;
	
	/**
	 * Boxed, so a missing position can be held as null; JSON and XML both use the short name lat.
	 */
	@Schema(description = "PDM location / latitude")
	@JsonProperty("lat")
	@JacksonXmlProperty(isAttribute = true, localName = "lat")
	private Double latitude;	
	
	@Schema(description = "PDM location / longitude")
	@JsonProperty("lon")
	@JacksonXmlProperty(isAttribute = true, localName = "lon")		
	private Double longitude;					
	
	public ExportedPdmDao(Pdm p) {
		this.id = p.getId();
		this.number = p.getNumber();		
		this.name = p.getName();
		this.latitude = p.getLatitude();
		this.longitude = p.getLongitude();
	}	
	
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getNumber() {
		return number;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getLatitude() {
		return latitude;
	}
}
