package de.melnoto.pcon.ui.controllers.reports.payments;

/**
 * Maps values to numbered buckets; minValue and maxValue are each bucket's inclusive bounds.
 */
interface CategoryStrategy<T> {

    /**
     * Returns the category for an object.
     */
    int category(T value);

    /**
     * Returns the minimal Value for a category.
     */
    T minValue(int category);

    /**
     * Returns the maximal Value for a category.
     */
    T maxValue(int category);
}
