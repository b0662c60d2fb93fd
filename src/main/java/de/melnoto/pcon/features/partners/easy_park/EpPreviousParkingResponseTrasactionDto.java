/*
 * One past or ongoing parking entry from the previous-parkings answer.
 */
package de.melnoto.pcon.features.partners.easy_park;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

record EpPreviousParkingResponseTrasactionDto(Long id, OffsetDateTime startDate, OffsetDateTime endDate, Boolean onGoing, Long areaNr, BigDecimal price) {
}
