/*
 * Turns a payment transaction into the basic permit view: start and end times in the given zone,
 * the plate, and the parking space number. Subclasses call this constructor first and then add
 * validation and payment details.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.time.ZoneId;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Schema(name = "PermitBasic", description = "Basic information about parking permit start and end.",
        subTypes = EnfPermitValidatedDao.class
)
public class EnfPermitBasicDao {

    @Schema(description = "Id of the paring permit.")
    @JacksonXmlProperty(isAttribute = true)
    private Long id = null;

    @Schema(description = "Beginning of validity.", example = "2020-05-17T14:58")
    private LocalDateTime from;

    @Schema(description = "End of validity.", example = "2020-05-17T16:18")
    private LocalDateTime to;

    @Schema(description = "Car's license plate", example = "PB12345")
    private String lpn;

    @Schema(description = "Occupied parking place", example = "A35")
    private String psn;

    public EnfPermitBasicDao(PaymentTransaction pt, ZoneId timeZone, boolean canViewLpn) {

        // The start comes from the PDM time stored in the transaction's id, and the end comes from
        // the park end time. Both are turned into LocalDateTime values for the caller's zone by
        // the shared utility.
        this.from = DateTimeUtils.toLocalDateTime(pt.getId().getPdmTime(), timeZone);
        this.to = DateTimeUtils.toLocalDateTime(pt.getParkEndTime(), timeZone);
        // Without the viewing right the plate is set to null rather than masked, so clients get no
        // plate at all.
        this.lpn = canViewLpn ? pt.getLpn() : null;
        // The space number is narrowed with intValue and then written as decimal text, for example
        // 35 becomes "35". A null space number stays null.
        this.psn = pt.getPsn() == null ? null : Integer.toString(pt.getPsn().intValue());
    }

    public Long getId() {
        return id;
    }

    public LocalDateTime getFrom() {
        return from;
    }

    public LocalDateTime getTo() {
        return to;
    }

    public String getLpn() {
        return lpn;
    }

    public String getPsn() {
        return psn;
    }
}
