package de.melnoto.pcon.features.partners.tranzila;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Customer key-value-pair for the receipt.
 *
 * @param name the name of the receipt item
 * @param value the data of the receipt item
 */
record CustomerReceipt(@JsonProperty("fieldName") String name, @JsonProperty("fieldValue") String value) {

}
