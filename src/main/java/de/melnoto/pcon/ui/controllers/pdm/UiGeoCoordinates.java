/*
 * Immutable pair of latitude and longitude values held as doubles.
 */
package de.melnoto.pcon.ui.controllers.pdm;

record UiGeoCoordinates(double latitude, double longitude) {
}
