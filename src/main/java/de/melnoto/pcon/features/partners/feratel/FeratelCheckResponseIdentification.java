/*
 * Identification part of a check answer; BigInteger keeps card numbers beyond long range.
 */
package de.melnoto.pcon.features.partners.feratel;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;

record FeratelCheckResponseIdentification(@JsonProperty("idNumber") BigInteger
        cardNumber) {
}
