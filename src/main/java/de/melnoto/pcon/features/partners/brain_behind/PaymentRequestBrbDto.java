package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

/**
 * Request body for a voucher consumption. Value is unsigned, and the direction is carried by
 * UseCase.
 */
record PaymentRequestBrbDto (
        @JsonProperty("CardID") String cardId,
        @JsonProperty("TerminalID") String terminalId,
        @JsonProperty("Value") BigDecimal value,
        @JsonProperty("ValueType") String valueType,
        @JsonProperty("UseCase") String useCase,
        @JsonProperty("Encryption") String encryption,
        @JsonProperty("Terminalgroup") String terminalGroup,
        @JsonProperty("PIN") String pin
){

    /**
     * Converts a {@link BigDecimal} value to a cent-based string representation.
     *
     * <p>The value is scaled to exactly two decimal places before being converted
     * to its cent value. For example:
     * <ul>
     *   <li>{@code 12.10} becomes {@code "1210"}
     *   <li>{@code 0.50}  becomes {@code "50"}
     *   <li>{@code 999}   becomes {@code "99900"}
     * </ul>
     *
     * @param value the {@link BigDecimal} value to convert; must not be {@code null}
     * @return a non-null {@link String} representing the value expressed in cents
     * @throws ArithmeticException if the value has more than two decimal places or the result
     *         does not fit into an {@code int} (see {@link BigDecimal#intValueExact()})
     */
    public static final String monetaryValueToCentString(BigDecimal value){
        // setScale(2) without a rounding mode throws instead of rounding. 1.500 is accepted and
        // gives "150" because only zeros are dropped, 12.3 gives "1230", and -2.50 gives "-250".
        int intValue = value.setScale(2).scaleByPowerOfTen(2).intValueExact();
        return Integer.toString(intValue);
    }

    @JsonGetter("Value")
    public String getValueJson(){
        return monetaryValueToCentString(value);
    }

    @JsonProperty("CardID")
    public String cardId() {
        return cardId;
    }

    @JsonProperty("TerminalID")
    public String terminalId() {
        return terminalId;
    }

    @JsonProperty("Value")
    public BigDecimal value() {
        return value;
    }

    @JsonProperty("ValueType")
    public String valueType() {
        return valueType;
    }

    @JsonProperty("UseCase")
    public String useCase() {
        return useCase;
    }

    @JsonProperty("Encryption")
    public String encryption() {
        return encryption;
    }

    @JsonProperty("Terminalgroup")
    public String terminalGroup() {
        return terminalGroup;
    }

    @JsonProperty("PIN")
    public String pin() {
        return pin;
    }
}
