/*
 * Plain holder for a file transfer message. Unlike the other message types here, it does not
 * extend PdmBaseMessage, so it has no zone, no timestamp and no time conversion. Every accessor is
 * final, so a subclass cannot change how a field is read or written. No setter checks or converts
 * its value.
 */
package de.melnoto.pcon.core.pdm.msg;

public class PdmFileTransferMessage {

    /**
     * psa is the only primitive and reads as 0 when unset. gac is an Integer here, unlike the int
     * in PdmBaseMessage, so it can be null. The remaining fields also stay null until they are
     * set.
     */
    private int psa;
    private Integer gac;
    private Integer uty;
    private Integer fsa;
    private Integer fsi;
    private String fml;
    private String fdl;
    private Integer dlt;
    private String fxl;
    private String app;
    private String fmd;
    private String fdd;
    private String fxd;

    public final int getPsa() {
        return psa;
    }

    public final void setPsa(int psa) {
        this.psa = psa;
    }

    public final Integer getGac() {
        return gac;
    }

    public final void setGac(Integer gac) {
        this.gac = gac;
    }

    public final Integer getUty() {
        return uty;
    }

    public final void setUty(Integer uty) {
        this.uty = uty;
    }

    public final Integer getFsa() {
        return fsa;
    }

    public final void setFsa(Integer fsa) {
        this.fsa = fsa;
    }

    public final Integer getFsi() {
        return fsi;
    }

    public final void setFsi(Integer fsi) {
        this.fsi = fsi;
    }

    public final String getFml() {
        return fml;
    }

    public final void setFml(String fml) {
        this.fml = fml;
    }

    public final String getFdl() {
        return fdl;
    }

    public final void setFdl(String fdl) {
        this.fdl = fdl;
    }

    public final Integer getDlt() {
        return dlt;
    }

    public final void setDlt(Integer dlt) {
        this.dlt = dlt;
    }

    public final String getFxl() {
        return fxl;
    }

    public final void setFxl(String fxl) {
        this.fxl = fxl;
    }

    public final String getApp() {
        return app;
    }

    public final void setApp(String app) {
        this.app = app;
    }

    public final String getFmd() {
        return fmd;
    }

    public final void setFmd(String fmd) {
        this.fmd = fmd;
    }

    public final String getFdd() {
        return fdd;
    }

    public final void setFdd(String fdd) {
        this.fdd = fdd;
    }

    public final String getFxd() {
        return fxd;
    }

    public final void setFxd(String fxd) {
        this.fxd = fxd;
    }

}
