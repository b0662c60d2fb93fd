/*
 * Splits durations into fixed-size buckets by whole seconds. For a size of 15 minutes and a value
 * of 20 minutes, 1200 / 900 gives category 1, which spans 15:00 to 29:59.999.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

class DurationCategoryStrategy implements CategoryStrategy<Duration> {

    private Duration categorySize;

    public DurationCategoryStrategy(Duration categorySize) {
        this.categorySize = categorySize;
    }

    @Override
    public int category(Duration value) {
        // Integer division truncates and ignores sub-second parts of both durations.
        return (int) (value.getSeconds() / categorySize.getSeconds());
    }

    @Override
    public Duration minValue(int category) {
        return categorySize.multipliedBy(category);
    }

    @Override
    public Duration maxValue(int category) {
        return categorySize.multipliedBy(category + 1).minus(1, ChronoUnit.MILLIS);
    }
}
