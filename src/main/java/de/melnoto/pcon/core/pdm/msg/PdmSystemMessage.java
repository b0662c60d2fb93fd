/*
 * Holds a system message: trc, two device reports of different types (rdh and rdm), and the
 * strings sdl and cpf, on top of the base fields and zone. Every member is a plain accessor that
 * neither converts nor checks its value.
 */
package de.melnoto.pcon.core.pdm.msg;

import de.melnoto.pcon.core.pdm.msg.json.ModemLoginDeviceReport;
import de.melnoto.pcon.core.pdm.msg.json.device_report.DeviceReport;

public class PdmSystemMessage extends PdmBaseMessage {

    /**
     * Primitive, so it reads as 0 when unset; the report and string fields read as null.
     */
    private int trc;

    private DeviceReport rdh;

    private ModemLoginDeviceReport rdm;
    
    private String sdl;
    
    private String cpf;
    
    public PdmSystemMessage(String pdmTimeZoneName) {
        super(pdmTimeZoneName);
    }

    public int getTrc() {
        return trc;
    }

    public void setTrc(int trc) {
        this.trc = trc;
    }

    public DeviceReport getRdh() {
        return rdh;
    }

    public void setRdh(DeviceReport rdh) {
        this.rdh = rdh;
    }

    public ModemLoginDeviceReport getRdm() {
        return rdm;
    }

    public void setRdm(ModemLoginDeviceReport rdm) {
        this.rdm = rdm;
    }

    public String getSdl() {
        return sdl;
    }

    public void setSdl(String sdl) {
        this.sdl = sdl;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

}
