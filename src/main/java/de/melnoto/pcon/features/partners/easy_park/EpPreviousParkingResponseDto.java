package de.melnoto.pcon.features.partners.easy_park;

import java.util.List;

/**
 * Internally used for transport response from EP about previous parkings.
 */
record EpPreviousParkingResponseDto(String status, String userErrorString, List<EpPreviousParkingResponseTrasactionDto> transactions, EpPreviousParkingResponseFreeTimeDto freeTime) {}
