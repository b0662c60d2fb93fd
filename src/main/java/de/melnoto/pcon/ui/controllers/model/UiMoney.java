package de.melnoto.pcon.ui.controllers.model;

import java.math.BigDecimal;

/**
 * An amount of money with its currency code, e.g. 12.50 and "EUR".
 */
public class UiMoney {

    private final BigDecimal value;

    private final String currency;

    public UiMoney(BigDecimal value, String currency) {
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
