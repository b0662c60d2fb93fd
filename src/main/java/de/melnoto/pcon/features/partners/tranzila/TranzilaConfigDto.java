package de.melnoto.pcon.features.partners.tranzila;

import de.melnoto.pcon.features.partners.PartnerConfiguration;

/**
 * Holds data for Tranzila partner configuration.
 *
 * @param enabled Is partner enabled / active for area.
 * @param supplier name of existing tranzila terminal
 * @param company name of company
 * @param domain name of top pos domain
 * @param apiKey used for authentication of Tranzila refund request
 * @param apiSecret used for authentication of Tranzila refund request
 */
public record TranzilaConfigDto(
        boolean enabled,
        String supplier,
        String company,
        String domain,
        String apiKey,
        String apiSecret
) implements PartnerConfiguration {

    /**
     * Used in the service layer to create default configuration.
     */
    TranzilaConfigDto() {
        // Disabled, with empty strings rather than nulls, since components here are non-null by
        // default; an empty domain is left out of pay requests.
        this(false, "", "", "", "", "");
    }
}
