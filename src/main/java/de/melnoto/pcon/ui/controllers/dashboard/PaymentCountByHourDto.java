/*
 * Holds one hour-of-day, sale count and currency row from the hourly sales query.
 */
package de.melnoto.pcon.ui.controllers.dashboard;

record PaymentCountByHourDto (Integer hour, Long count, String currency) {
}
