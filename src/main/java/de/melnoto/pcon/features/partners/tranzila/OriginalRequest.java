package de.melnoto.pcon.features.partners.tranzila;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Original request data for tranzila pay API call.
 *
 * @param uniqueId id of the area
 * @param domainName name of domain
 * @param posId id of top pos
 * @param currency static value to defined currency in Tranzila request
 * @param credType number of payment transactions
 * @param supplier name of tranzila terminal
 * @param tranMode used to indicate payment type in Tranzila request
 */
record OriginalRequest(@JsonProperty("uniqueid") String uniqueId,
                       @JsonProperty("domainname") String domainName,
                       @JsonProperty("pos_id") String posId,
                       String currency,
                       @JsonProperty("cred_type") String credType,
                       String supplier,
                       @JsonProperty("tranmode") String tranMode,
                       String sum,
                       String company,
                       String index) {
}
