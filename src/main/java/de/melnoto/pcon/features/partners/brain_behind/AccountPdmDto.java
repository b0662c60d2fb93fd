/*
 * Converts a partner account into the PDM-side form, with the amount as a scaled integer and the
 * purposes serialised as sorted numbers.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Set;

record AccountPdmDto(
        Set<AccountPurpose> cfg,
        @JsonProperty("bet") int value,
        @JsonProperty("wkz") String currency
) {

    public static AccountPdmDto of(AccountBrbDto src, int scale) {
        // With scale 2, 12.50 becomes 1250. With scale 0 the fraction remains, and intValueExact
        // throws ArithmeticException.
        int value = src.value().scaleByPowerOfTen(scale).intValueExact();
        return new AccountPdmDto(
                src.purpose(),
                value,
                src.currency()
        );
    }

    @JsonGetter("cfg")
    public Collection<Integer> getCfgJson() {
        return cfg.stream().map(AccountPurpose::getValue).sorted().toList();
    }

}
