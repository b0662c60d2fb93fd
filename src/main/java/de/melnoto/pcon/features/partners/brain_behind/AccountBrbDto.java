/*
 * Describes one account as returned by the partner API, built through the JSON creator. The raw
 * integer amount becomes a decimal with two places, and the pipe-separated config string becomes a
 * set of account purposes. Only the "amount" value type is accepted. The expiry field is ignored,
 * and the two explicit getters keep the capitalised JSON names when serialising.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.melnoto.pcon.core.real_time_request.RealTimeRequestParameterException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties("Expiry")
record AccountBrbDto(
        Set<AccountPurpose> purpose,
        @JsonProperty("TerminalgroupID") String terminalGroup,
        BigDecimal value,
        String valueType,
        String description,
        @JsonProperty("Currency") String currency
) {

    @JsonCreator
    public AccountBrbDto(
            @JsonProperty("TerminalgroupID") String terminalGroup,
            @JsonProperty("value") Integer valueRaw,
            @JsonProperty("valueType") String valueType,
            @JsonProperty("description") String description,
            @JsonProperty("Currency") String currency,
            @JsonSetter("config") String config
    ) {
        this(
                parseAccountPurposes(config),
                terminalGroup,
                new BigDecimal(valueRaw).scaleByPowerOfTen(-2),
                validateValueType(valueType),
                description,
                currency
        );
    }

    private static Set<AccountPurpose> parseAccountPurposes(String config) {
        // For example, "1|3" gives ADD_PURCHASE and BUY_VOUCHER, and an empty string gives an
        // empty set. A non-numeric element throws NumberFormatException, and an unknown number
        // throws from fromValue.
        String[] elements = StringUtils.split(config, '|');
        return Arrays.stream(elements)
                .map(Integer::parseInt)
                .map(AccountPurpose::fromValue)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Any value type other than "amount", including null, fails the whole request with a parameter
     * exception.
     */
    private static String validateValueType(String valueType) {
        if ("amount".equals(valueType)) {
            return valueType;
        }
        throw new RealTimeRequestParameterException("Value type '" + valueType + "' is not supported.");
    }

    @JsonProperty("TerminalgroupID")
    public String terminalGroup() {
        return terminalGroup;
    }

    @JsonProperty("Currency")
    public String currency() {
        return currency;
    }
}
