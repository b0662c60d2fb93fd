/*
 * Parking registration a terminal supplies; start and end are local to the area, and price is an
 * unscaled integer.
 */
package de.melnoto.pcon.features.partners.ipc;

import java.time.LocalDateTime;
import java.util.Optional;

record IpcRegisterRequestPdm(
        int requestId,
        LocalDateTime start,
        LocalDateTime end,
        int ticketNumber,
        int price,
        Optional<String> lpn) {
}
