/*
 * Splits the day into fixed-length slots: category gives a time's slot index; minValue and
 * maxValue give a slot's first and last instant.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import java.time.Duration;
import java.time.LocalTime;

class TimeCategoryStrategy implements CategoryStrategy<LocalTime> {

    private Duration categoryDuration;

    public TimeCategoryStrategy(Duration categoryDuration) {
        this.categoryDuration = categoryDuration;
    }

    @Override
    public int category(LocalTime value) {
    	// With 15-minute slots, 10:20 gives 37200 / 900 = 41. A duration under one second divides
    	// by zero.
    	long category = value.toSecondOfDay() / categoryDuration.getSeconds();
        return (int) category;
    }

    @Override
    public LocalTime minValue(int category) {
    	LocalTime minValue = LocalTime.MIDNIGHT.plus(categoryDuration.multipliedBy(category));
        return minValue;
    }

    @Override
    public LocalTime maxValue(int category) {
    	// Ends one nanosecond before the next slot starts, so slot 41 ends at 10:29:59.999999999.
    	LocalTime maxValue = LocalTime.MIDNIGHT.plus(categoryDuration.multipliedBy(category + 1)).minusNanos(1);
        return maxValue;
    }
}
