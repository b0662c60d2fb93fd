/*
 * Holds the fields that the device message types share, and turns the device's local timestamp
 * into an offset timestamp. The constructor resolves the zone name once and keeps the ZoneId.
 * datTimO then pairs datTim with that zone, so setDatTim must be called before datTimO. Subclasses
 * read zoneId directly, since it is protected, to do their own conversions.
 */
package de.melnoto.pcon.core.pdm.msg;

import de.melnoto.pcon.model.PdmHwDevice;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PdmBaseMessage {

    /**
     * A two-value marker stored next to datTim; nothing in this class reads it.
     */
    public static enum TimePrecison {
        MINUTE, SECOND
    }

    private int psa;

    private int gac;

    private LocalDateTime datTim;

    private TimePrecison timePrecision;

    /**
     * Starts as Optional.empty(), so the getter returns an empty Optional rather than null until a
     * caller passes null to the setter.
     */
    private Optional<List<PdmHwDevice>> hardwareReport = Optional.empty();

    private Float acu;

    private Integer csq;

    private List<Map<String, String>> dbg;

    protected ZoneId zoneId;

    /**
     * ZoneId.of throws DateTimeException for a malformed or unknown zone name, so a bad name makes
     * construction fail.
     */
    public PdmBaseMessage(String pdmTimeZoneName) {
        this.zoneId = ZoneId.of(pdmTimeZoneName);
    }

    public int getPsa() {
        return this.psa;
    }

    public void setPsa(int psa) {
        this.psa = psa;
    }

    public int getGac() {
        return this.gac;
    }

    public void setGac(int gac) {
        this.gac = gac;
    }

    public LocalDateTime getDatTim() {
        return this.datTim;
    }

    public void setDatTim(LocalDateTime datTim) {
        this.datTim = datTim;
    }

    public TimePrecison getTimePrecision() {
        return this.timePrecision;
    }

    public void setTimePrecision(TimePrecison timePrecision) {
        this.timePrecision = timePrecision;
    }

    public Optional<List<PdmHwDevice>> getHardwareReport() {
        return this.hardwareReport;
    }

    public void setHardwareReport(Optional<List<PdmHwDevice>> hardwareReport) {
        this.hardwareReport = hardwareReport;
    }

    public Float getAcu() {
        return this.acu;
    }

    public void setAcu(Float acu) {
        this.acu = acu;
    }

    public Integer getCsq() {
        return this.csq;
    }

    public void setCsq(Integer csq) {
        this.csq = csq;
    }

    public List<Map<String, String>> getDbg() {
        return this.dbg;
    }

    public void setDbg(List<Map<String, String>> dbg) {
        this.dbg = dbg;
    }

    /**
     * Throws NullPointerException while datTim is unset. In a daylight-saving gap the local time
     * moves later by the length of the gap; in an overlap the earlier offset is used. For example,
     * 12:00 in a zone at +01:00 becomes 12:00+01:00.
     */
    public OffsetDateTime datTimO() {
        ZonedDateTime zdt = ZonedDateTime.of(datTim(), zoneId);
        return zdt.toOffsetDateTime();
    }

    /**
     * Goes through getDatTim, so a subclass that overrides the getter also changes what datTimO
     * converts.
     */
    public LocalDateTime datTim() {
        return this.getDatTim();
    }

}
