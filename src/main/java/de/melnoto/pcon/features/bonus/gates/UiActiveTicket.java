/*
 * Flattens a present ticket entity into the record shown in the UI, converting its timestamps to
 * local date-times for the given zone and keeping data as its raw stored text.
 */
package de.melnoto.pcon.features.bonus.gates;

import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

@SuppressWarnings("java:S6218")
record UiActiveTicket(
        Integer id,
        String ticketNumber,
        LocalDateTime arrival,
        LocalDateTime validFrom,
        LocalDateTime validTo,
        Boolean expired,
        String type,
        String data,
        List<String> flagsAllowed,
        List<String> flagsEnabled) {

    public static UiActiveTicket fromEntity(
            PresentTicketEntity entity,
            ZoneId timeZone) {
        
        // A ticket is expired when the current instant is past validTo, and a ticket without
        // validTo counts as not expired. The comparison uses OffsetDateTime.now() directly, so the
        // zone parameter has no effect on this flag.
        final Boolean isExpired = Optional.ofNullable(entity.getValidTo())
                .map(to -> OffsetDateTime.now().isAfter(to)).orElse(false);

        return new UiActiveTicket(
                entity.getId(),
                entity.getTicketNumber(),
                DateTimeUtils.toLocalDateTime(entity.getArrival(), timeZone),
                DateTimeUtils.toLocalDateTime(entity.getValidFrom(), timeZone),
                DateTimeUtils.toLocalDateTime(entity.getValidTo(), timeZone),
                isExpired,
                entity.getType(),
                entity.getData(),
                entity.getFlagsAllowed(),
                entity.getFlagsEnabled());
    }
}
