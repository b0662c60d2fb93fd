/*
 * Describes one line item of a refund request, mapping the price and unit count to snake_case JSON
 * keys.
 */
package de.melnoto.pcon.features.partners.tranzila;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

record ReverseItem(String name,
                   String type,
                   @JsonProperty("unit_price") BigDecimal unitPrice,
                   @JsonProperty("units_number") int unitsNumber) {

}
