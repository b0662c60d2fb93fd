package de.melnoto.pcon.features.partners.tranzila;

/**
 * Customer key-value-pair for the receipt.
 *
 * @param name the name of the receipt item
 * @param value the data of the receipt item
 */
record CustomerReceiptPdm(String name, String value) {

}
