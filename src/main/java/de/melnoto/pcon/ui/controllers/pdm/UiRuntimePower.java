/*
 * Immutable power reading: a timestamp plus four Float values, set once in the constructor and
 * exposed only through getters. The boxed Float fields allow any of these values to be null.
 */
package de.melnoto.pcon.ui.controllers.pdm;

import java.time.LocalDateTime;

class UiRuntimePower {

    private LocalDateTime time;

    private Float voltage;

    private Float mcsSol;

    private Float svenIn;

    private Float svenBat;

    /**
     * The argument order matches the getters, and all five arguments may be null.
     */
    public UiRuntimePower(LocalDateTime time, Float voltage, Float mcsSol, Float svenIn, Float svenBat) {
        this.time = time;
        this.voltage = voltage;
        this.mcsSol = mcsSol;
        this.svenIn = svenIn;
        this.svenBat = svenBat;
    }

    public LocalDateTime getTime() {
        return time;
    }

    public Float getVoltage() {
        return voltage;
    }

    public Float getMcsSol() {
        return mcsSol;
    }

    public Float getSvenIn() {
        return svenIn;
    }

    public Float getSvenBat() {
        return svenBat;
    }

}
