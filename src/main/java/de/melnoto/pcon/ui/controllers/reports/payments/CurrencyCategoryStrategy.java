package de.melnoto.pcon.ui.controllers.reports.payments;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Buckets amounts by categoryLength in steps of 0.01. With length 5, the amount 12.34 falls in
 * category 2, which spans 10.00 to 14.99.
 */
class CurrencyCategoryStrategy implements CategoryStrategy<BigDecimal> {
    private static BigDecimal SMALLEST_CURRENCY_UNIT = new BigDecimal("0.01");

    /**
     * Length (amount) of one category.
     */
    private BigDecimal categoryLength;

    public CurrencyCategoryStrategy(BigDecimal categoryLength) {
        this.categoryLength = categoryLength;
    }

    /**
     * Returns the categories.
     * <p>
     * AMOUNTs which are zero will get the category -1.
     */
    @Override
    public int category(BigDecimal value) {
        // Zero gets its own category -1, so category 0 starts at 0.01.
        if (BigDecimal.ZERO.compareTo(value) == 0) {
            return -1;
        }
        // RoundingMode.DOWN truncates toward zero. A zero categoryLength throws
        // ArithmeticException.
        return value
                .divide(categoryLength, 0, RoundingMode.DOWN)
                .intValue();
    }

    @Override
    public BigDecimal minValue(int category) {
        if (category == -1) {
            return BigDecimal.ZERO;
        }

        // ensure the first category start with the smallest currency unit
        // instead of zero
        BigDecimal minValue = categoryLength.multiply(new BigDecimal(category));
        if (category == 0 && BigDecimal.ZERO.compareTo(minValue) == 0) {
            minValue = minValue.add(SMALLEST_CURRENCY_UNIT);
        }

        return minValue;
    }

    @Override
    public BigDecimal maxValue(int category) {
        if (category == -1) {
            return BigDecimal.ZERO;
        }

        // The upper bound is 0.01 below the next category's start, for example 4.99 for category 0
        // with length 5.
        return categoryLength.multiply(new BigDecimal(category + 1)).subtract(SMALLEST_CURRENCY_UNIT);
    }
}
