/*
 * Represents an amount of money with its currency. In JSON the fields are named val and cur. In
 * XML the amount becomes the element's text and the currency its cur attribute, for example text
 * 1.35 with cur EUR.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

@Schema(name = "Money", description = "Monetary value")
public class EnfMonetaryValueDao {

    @Schema(description = "Amount of money.", example = "1.35")
    @JsonProperty("val")
    @JacksonXmlText
    private BigDecimal value;

    @Schema(description = "Currency string.", example = "EUR")
    @JsonProperty("cur")
    @JacksonXmlProperty(localName = "cur", isAttribute = true)
    private String currency;
    
    public EnfMonetaryValueDao(BigDecimal value, String currency) {
        
        // No rounding, scaling or currency check is done here, so the values pass through exactly
        // as given, including null.
        this.value = value;
        this.currency = currency;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }
}
