/*
 * Free-time counts inside the answer about previous parkings.
 */
package de.melnoto.pcon.features.partners.easy_park;

record EpPreviousParkingResponseFreeTimeDto(Integer remainingFreeTime, Integer totalFreeTimeForArea) {
}
