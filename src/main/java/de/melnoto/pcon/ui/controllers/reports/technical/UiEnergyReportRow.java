/*
 * Turns one daily energy aggregate into a read-only report row that Jackson serializes under short
 * property names. All values are copied once in the constructor from an EnergyEntryProjection, and
 * the getters only return them. The day is kept as a midnight timestamp, and the energy and
 * voltage figures stay as nullable Float values.
 */
package de.melnoto.pcon.ui.controllers.reports.technical;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

class UiEnergyReportRow {
    @JsonProperty("pdm")
    private final int pdmId;
    @JsonProperty("date")
    private final LocalDateTime time;
    @JsonProperty("mSol")
    private final Float mcsSolarInput;
    @JsonProperty("sIn")
    private final Float svenInput;
    @JsonProperty("sBat")
    private final Float svenBattery;
    @JsonProperty("vAvg")
    private final Float volAvg;
    @JsonProperty("vMin")
    private final Float volMin;
    @JsonProperty("vMax")
    private final Float volMax;
    @JsonProperty("vDrop")
    private final Float volDrop;

    /**
     * The projection must supply non-null year, month and day, because each is unboxed through
     * intValue. An impossible combination, such as month 13, makes LocalDateTime.of throw a
     * DateTimeException.
     */
    public UiEnergyReportRow(EnergyEntryProjection projection) {
        // basic stuff
        this.pdmId = projection.getPdm().getId();
        // The time of day is fixed at 00:00, so rows for the same PDM and day share one timestamp
        // that stands for the whole day.
        this.time =
                LocalDateTime.of(projection.getYear().intValue(), projection.getMonth().intValue(), projection.getDay().intValue(), 0, 0);
        // energy
        this.mcsSolarInput = projection.getPowMcsSol();
        this.svenInput = projection.getPowSvenIn();
        this.svenBattery = projection.getPowSvenBat();
        // voltage
        this.volAvg = projection.getVolAvg();
        this.volMax = projection.getVolMax();
        this.volMin = projection.getVolMin();
        this.volDrop = projection.getVolDrop();
    }

    public int getPdmId() {
        return pdmId;
    }

    public LocalDateTime getTime() {
        return time;
    }

    public Float getMcsSolarInput() {
        return mcsSolarInput;
    }

    public Float getSvenInput() {
        return svenInput;
    }

    public Float getSvenBattery() {
        return svenBattery;
    }

    public Float getVolAvg() {
        return volAvg;
    }

    public Float getVolMin() {
        return volMin;
    }

    public Float getVolMax() {
        return volMax;
    }

    public Float getVolDrop() {
        return volDrop;
    }
}
