/*
 * Keep-alive message that adds kai and overrides the acu accessors with its own field, so the base
 * acu field stays null.
 */
package de.melnoto.pcon.core.pdm.msg;

public class PdmKeepAliveMessage extends PdmBaseMessage {

    private Float acu;

    private Integer kai;

    public PdmKeepAliveMessage(String pdmTimeZoneName) {
        super(pdmTimeZoneName);
    }

    @Override
    public Float getAcu() {
        return this.acu;
    }

    @Override
    public void setAcu(Float acu) {
        this.acu = acu;
    }

    public Integer getKai() {
        return this.kai;
    }

    public void setKai(Integer kai) {
        this.kai = kai;
    }

}
