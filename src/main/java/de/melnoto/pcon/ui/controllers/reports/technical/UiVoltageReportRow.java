/*
 * Turns one PdmRuntimeMonitor reading into a JSON row that holds the PDM id, the power voltage and
 * the reading time as a local time in the user's zone.
 */
package de.melnoto.pcon.ui.controllers.reports.technical;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.PdmRuntimeMonitor;

import java.time.LocalDateTime;
import java.time.ZoneId;

class UiVoltageReportRow {
    /**
     * Property aliases to save JSON data.
     */
    @JsonProperty("pdm")
    private int pdmId;
    private Float voltage;
    private LocalDateTime date;

    public UiVoltageReportRow(PdmRuntimeMonitor reportRow, ZoneId timeZone) {
        this.pdmId = reportRow.getPdm().getId();
        this.voltage = reportRow.getPowerVoltage();
        // The stored instant is kept and moved into the given zone, and then the zone is dropped.
        // For example, 12:00 at offset +00:00 shown in zone +02:00 becomes 14:00.
        this.date = reportRow.getPowerTime().toZonedDateTime().withZoneSameInstant(timeZone).toLocalDateTime();
    }

    public int getPdmId() {
        return pdmId;
    }

    public Float getVoltage() {
        return voltage;
    }

    public LocalDateTime getDate() {
        return date;
    }
}
