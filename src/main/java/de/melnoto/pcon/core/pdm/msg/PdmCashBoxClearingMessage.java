/*
 * Carries the fields of a cash box clearing message on top of the shared base fields and zone.
 * Almost every member is a plain holder filled by a setter and read by a getter. The only
 * conversion is in setEst, which turns a nullable Boolean into a primitive. Primitive fields read
 * as false or 0 when they are never set; all other fields read as null.
 */
package de.melnoto.pcon.core.pdm.msg;

import de.melnoto.pcon.model.PaymentType;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

public class PdmCashBoxClearingMessage extends PdmBaseMessage {
    /**
     * The initializer matches what setEst stores for null, so this field is false both before and
     * after a null is set.
     */
    private boolean est = false;
    /**
     * abn and trc are primitives and default to 0, so a missing value cannot be told apart from a
     * real 0.
     */
    private int abn;
    private Integer abt;
    private String ait;
    private Integer akt;
    private Integer ant;
    private Integer asn;
    /**
     * The BigDecimal amount fields are nullable. Their equals compares scale as well as value, so
     * 1.0 and 1.00 count as different.
     */
    private BigDecimal aub;
    private BigDecimal auf;
    private BigDecimal bin;
    private BigDecimal bta;
    private BigDecimal btb;
    private BigDecimal btc;
    private BigDecimal btd;
    private BigDecimal bte;
    private BigDecimal btf;
    private BigDecimal btg;
    private BigDecimal bth;
    private PaymentType bza;
    /**
     * The inner map is keyed by BigDecimal, so keys such as 0.5 and 0.50 are separate entries in a
     * HashMap. Callers summing counts must normalize scale first, for example with
     * stripTrailingZeros.
     */
    private Map<String, Map<BigDecimal, Integer>> cch;
    private BigDecimal tob;
    private BigDecimal ton;
    private BigDecimal tok;
    private BigDecimal kin;
    private BigDecimal kvk;
    private int trc;
    private String wkz;
    
    /**
     * Passes the zone name to the base, which throws if the name is not a valid zone.
     */
    public PdmCashBoxClearingMessage(String pdmTimeZoneName) {
        super(pdmTimeZoneName);
    }
    
    /**
     * Returns a primitive, so this getter never yields null.
     */
    public boolean getEst() {
        return est;
    }

    /**
     * BooleanUtils.isTrue is true only for Boolean.TRUE, so null and false both store false.
     */
    public void setEst(Boolean est) {
        this.est = BooleanUtils.isTrue(est);
    }

    public int getAbn() {
        return abn;
    }

    public void setAbn(int abn) {
        this.abn = abn;
    }

    public Integer getAbt() {
        return abt;
    }

    public void setAbt(Integer abt) {
        this.abt = abt;
    }

    public String getAit() {
        return ait;
    }

    public void setAit(String ait) {
        this.ait = ait;
    }

    public Integer getAkt() {
        return akt;
    }

    public void setAkt(Integer akt) {
        this.akt = akt;
    }

    public Integer getAnt() {
        return ant;
    }

    public void setAnt(Integer ant) {
        this.ant = ant;
    }

    public Integer getAsn() {
        return asn;
    }

    public void setAsn(Integer asn) {
        this.asn = asn;
    }

    public BigDecimal getAub() {
        return aub;
    }

    public void setAub(BigDecimal aub) {
        this.aub = aub;
    }

    public BigDecimal getAuf() {
        return auf;
    }

    public void setAuf(BigDecimal auf) {
        this.auf = auf;
    }

    public BigDecimal getBin() {
        return bin;
    }

    public void setBin(BigDecimal bin) {
        this.bin = bin;
    }

    public BigDecimal getBta() {
        return bta;
    }

    public void setBta(BigDecimal bta) {
        this.bta = bta;
    }

    public BigDecimal getBtb() {
        return btb;
    }

    public void setBtb(BigDecimal btb) {
        this.btb = btb;
    }

    public BigDecimal getBtc() {
        return btc;
    }

    public void setBtc(BigDecimal btc) {
        this.btc = btc;
    }

    public BigDecimal getBtd() {
        return btd;
    }

    public void setBtd(BigDecimal btd) {
        this.btd = btd;
    }

    public BigDecimal getBte() {
        return bte;
    }

    public void setBte(BigDecimal bte) {
        this.bte = bte;
    }

    public BigDecimal getBtf() {
        return btf;
    }

    public void setBtf(BigDecimal btf) {
        this.btf = btf;
    }

    public BigDecimal getBtg() {
        return btg;
    }

    public void setBtg(BigDecimal btg) {
        this.btg = btg;
    }

    public BigDecimal getBth() {
        return bth;
    }

    public void setBth(BigDecimal bth) {
        this.bth = bth;
    }

    public PaymentType getBza() {
        return bza;
    }

    public void setBza(PaymentType bza) {
        this.bza = bza;
    }

    /**
     * Returns the stored map itself, so changes made through it show up in this message.
     */
    public Map<String, Map<BigDecimal, Integer>> getCch() {
        return cch;
    }

    public void setCch(Map<String, Map<BigDecimal, Integer>> cch) {
        this.cch = cch;
    }

    public BigDecimal getTob() {
        return tob;
    }

    public void setTob(BigDecimal tob) {
        this.tob = tob;
    }

    public BigDecimal getTon() {
        return ton;
    }

    public void setTon(BigDecimal ton) {
        this.ton = ton;
    }

    public BigDecimal getTok() {
        return tok;
    }

    public void setTok(BigDecimal tok) {
        this.tok = tok;
    }

    public BigDecimal getKin() {
        return kin;
    }

    public void setKin(BigDecimal kin) {
        this.kin = kin;
    }

    public BigDecimal getKvk() {
        return kvk;
    }

    public void setKvk(BigDecimal kvk) {
        this.kvk = kvk;
    }

    public int getTrc() {
        return trc;
    }

    public void setTrc(int trc) {
        this.trc = trc;
    }

    public String getWkz() {
        return wkz;
    }

    public void setWkz(String wkz) {
        this.wkz = wkz;
    }


}
