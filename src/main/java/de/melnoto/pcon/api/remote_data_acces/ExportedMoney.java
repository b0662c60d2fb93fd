/*
 * Pairs an amount with its currency for export; both are fixed at construction.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

@Schema(name = "Money", description = "Monetary value")
class ExportedMoney {
	
	/**
	 * Written as the element's text, so with the schema examples XML carries cur="EUR" as an
	 * attribute and 1.35 as content, while JSON gets the keys val and cur.
	 */
	@Schema(description = "Amount of money.", example = "1.35")
	@JsonProperty("val")
	@JacksonXmlText
	private BigDecimal value;
	
	@Schema(description = "Currency string.", example = "EUR")
	@JsonProperty("cur")
	@JacksonXmlProperty(isAttribute = true, localName = "cur")
	private String currency;
	
	public ExportedMoney(BigDecimal bigDecimal, String currency) {
		this.value = bigDecimal;
		this.currency = currency;
	}
		
	public BigDecimal getValue() {
		return value;
	}		
			
	public String getCurrency() {
		return currency;
	}			

}
