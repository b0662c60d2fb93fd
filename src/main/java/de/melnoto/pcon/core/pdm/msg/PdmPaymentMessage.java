/*
 * Carries the fields of a payment message, adding payment, card and bonus details on top of the
 * base fields. The only logic is makeEndOfParkingTime, which turns pedt, a local time, into an
 * offset time using the zone resolved by the base constructor. This class overrides the acu
 * accessors with its own field, so the base field is never written through it. All other members
 * are plain holders.
 */
package de.melnoto.pcon.core.pdm.msg;

import de.melnoto.pcon.features.bonus.AppliedBonusSource;
import de.melnoto.pcon.model.PaymentCardType;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.PaymentUserType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;

public class PdmPaymentMessage extends PdmBaseMessage {
    /**
     * trc and tin are primitives and default to 0. The other fields are references and stay null
     * until they are set.
     */
    private int trc;
    private PaymentReason stp;
    private PaymentType bza;
    private PaymentUserType ust;
    /**
     * bet and bep are BigDecimal, so their equals compares scale as well as value.
     */
    private BigDecimal bet;
    private LocalDateTime pedt;
    private int tin;
    private String zid;
    private String wkz;
    private PaymentCardType typ;
    /**
     * This field shadows the base class field. Because both overriding accessors use it, code that
     * reads acu through PdmBaseMessage still gets this value.
     */
    private Float acu;
    private String lcn;
    private Integer ske;
    private Integer pan;
    private String ath;
    private String trf;
    private AppliedBonusSource bap;
    private Integer tid;
    /**
     * Holds a java.time Duration, not a numeric count of a fixed unit.
     */
    private Duration tap;
    private Long eid;
    private BigDecimal bep;
    private String pti;
    private String cpf;
    
    /**
     * Passes the zone name to the base, which throws if the name is not a valid zone.
     */
    public PdmPaymentMessage(String pdmTimeZoneName) {
        super(pdmTimeZoneName);
    }
    
    public int getTrc() {
        return trc;
    }

    public void setTrc(int trc) {
        this.trc = trc;
    }

    public PaymentReason getStp() {
        return stp;
    }

    public void setStp(PaymentReason stp) {
        this.stp = stp;
    }

    public PaymentType getBza() {
        return bza;
    }

    public void setBza(PaymentType bza) {
        this.bza = bza;
    }

    public PaymentUserType getUst() {
        return ust;
    }

    public void setUst(PaymentUserType ust) {
        this.ust = ust;
    }

    public BigDecimal getBet() {
        return bet;
    }

    public void setBet(BigDecimal bet) {
        this.bet = bet;
    }

    public LocalDateTime getPedt() {
        return pedt;
    }

    public void setPedt(LocalDateTime pedt) {
        this.pedt = pedt;
    }

    public int getTin() {
        return tin;
    }

    public void setTin(int tin) {
        this.tin = tin;
    }

    public String getZid() {
        return zid;
    }

    public void setZid(String zid) {
        this.zid = zid;
    }

    public String getWkz() {
        return wkz;
    }

    public void setWkz(String wkz) {
        this.wkz = wkz;
    }

    public PaymentCardType getTyp() {
        return typ;
    }

    public void setTyp(PaymentCardType typ) {
        this.typ = typ;
    }

    /**
     * Overrides the base accessor so that it reads this class's own field.
     */
    @Override
    public Float getAcu() {
        return acu;
    }

    @Override
    public void setAcu(Float acu) {
        this.acu = acu;
    }

    public String getLcn() {
        return lcn;
    }

    public void setLcn(String lcn) {
        this.lcn = lcn;
    }

    public Integer getSke() {
        return ske;
    }

    public void setSke(Integer ske) {
        this.ske = ske;
    }

    public Integer getPan() {
        return pan;
    }

    public void setPan(Integer pan) {
        this.pan = pan;
    }

    public String getAth() {
        return ath;
    }

    public void setAth(String ath) {
        this.ath = ath;
    }

    public String getTrf() {
        return trf;
    }

    public void setTrf(String trf) {
        this.trf = trf;
    }

    public AppliedBonusSource getBap() {
        return bap;
    }

    public void setBap(AppliedBonusSource bap) {
        this.bap = bap;
    }

    public Integer getTid() {
        return tid;
    }

    public void setTid(Integer tid) {
        this.tid = tid;
    }

    public Duration getTap() {
        return tap;
    }

    public void setTap(Duration tap) {
        this.tap = tap;
    }

    public Long getEid() {
        return eid;
    }

    public void setEid(Long eid) {
        this.eid = eid;
    }

    public BigDecimal getBep() {
        return bep;
    }

    public void setBep(BigDecimal bep) {
        this.bep = bep;
    }

    public String getPti() {
        return pti;
    }

    public void setPti(String pti) {
        this.pti = pti;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    /**
     * Returns null when pedt is unset, whereas datTimO throws on a null datTim, so callers must
     * check the result. In a daylight-saving gap the local time moves later by the length of the
     * gap; in an overlap the earlier offset wins. For example, pedt 10:30 in a zone at +02:00
     * becomes 10:30+02:00.
     */
    public OffsetDateTime makeEndOfParkingTime() {
        if (getPedt() == null) {
            return null;
        }
        ZonedDateTime zdt = ZonedDateTime.of(getPedt(), zoneId);
        return zdt.toOffsetDateTime();
    }

}
