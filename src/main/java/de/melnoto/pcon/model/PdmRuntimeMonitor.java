/*
 * Maps one row of control.pdm_runtime to a JPA entity holding the latest runtime readings for a
 * Pdm: an online flag, keepAliveInterval and lastKeepAlive, several time and tracer pairs, network
 * state, power readings and a contact timestamp. The class is a plain bean that Hibernate fills
 * and flushes. Apart from lastContact, which Hibernate stamps itself, every value is stored
 * exactly as callers set it, with no checks. All fields are wrapper or object types, so a null
 * column stays null rather than becoming zero.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.db.converter.MinuteDurationConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Duration;
import java.time.OffsetDateTime;

import org.hibernate.annotations.JdbcType;
import org.hibernate.annotations.UpdateTimestamp;
import org.hibernate.dialect.type.PostgreSQLEnumJdbcType;

@Entity
@Table(name = "pdm_runtime", schema = "control")
public class PdmRuntimeMonitor {

    /**
     * The database assigns the key on insert (IDENTITY), so id stays null on a new instance until
     * it is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    /**
     * Loaded lazily, so the Pdm row is read only when first accessed, and that access needs an
     * open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pdm_id")
    private Pdm pdm;

    @Column(name = "online")
    private Boolean online;

    /**
     * Stored through MinuteDurationConverter, which translates between the Duration held here and
     * the value in the kal_inerval column.
     */
    @Column(name = "kal_inerval")
    @Convert(converter = MinuteDurationConverter.class)
    private Duration keepAliveInterval;

    @Column(name = "kal_time")
    private OffsetDateTime lastKeepAlive;

    /**
     * The pay, sta, sys and clr groups each pair a timestamp column with an Integer tracer column;
     * the pairs are independent, so setting one leaves the others unchanged.
     */
    @Column(name = "pay_time")
    private OffsetDateTime payTime;
    @Column(name = "pay_tracer")
    private Integer payTracer;
    @Column(name = "sta_time")
    private OffsetDateTime staTime;
    @Column(name = "sta_tracer")
    private Integer staTracer;
    @Column(name = "sys_time")
    private OffsetDateTime sysTime;
    @Column(name = "sys_tracer")
    private Integer sysTracer;
    @Column(name = "clr_time")
    private OffsetDateTime clrTime;
    @Column(name = "clr_tracer")
    private Integer clrTracer;
    /**
     * The field name differs from its column: lastService reads and writes the column named
     * service.
     */
    @Column(name = "service")
    private OffsetDateTime lastService;

    @Column(name = "net_signal")
    private Integer netSignal;
    /**
     * Written as the enum constant's name into a PostgreSQL enum column of type
     * control.network_type via PostgreSQLEnumJdbcType, so every NetworkType name must also exist
     * as a label of that database type or PostgreSQL rejects the write.
     */
    @Column(name = "net_type", columnDefinition = "\"control\".\"network_type\"\n")
    @Enumerated(EnumType.STRING)
    @JdbcType(PostgreSQLEnumJdbcType.class)
    private NetworkType netType;

    @Column(name = "net_login")
    private OffsetDateTime netLogin;

    /**
     * Power readings are Float, so a null column stays null and stored values keep only single
     * precision.
     */
    @Column(name = "pow_time")
    private OffsetDateTime powerTime;
    @Column(name = "pow_voltage")
    private Float powerVoltage;
    @Column(name = "pow_mcs_sol")
    private Float powMcsSol;
    @Column(name = "pow_sven_bat")
    private Float powSvenBat;
    @Column(name = "pow_sven_in")
    private Float powSvenIn;

    /**
     * Hibernate overwrites this with the current time on every insert and update, so a value
     * passed to setLastContact does not survive a flush; it records when this row was last
     * written.
     */
    @UpdateTimestamp
    @Column(name = "last_contact")
    private OffsetDateTime lastContact;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Pdm getPdm() {
        return pdm;
    }

    public void setPdm(Pdm pdm) {
        this.pdm = pdm;
    }

    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public Duration getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(Duration keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public OffsetDateTime getLastKeepAlive() {
        return lastKeepAlive;
    }

    public void setLastKeepAlive(OffsetDateTime lastKeepAlive) {
        this.lastKeepAlive = lastKeepAlive;
    }

    public OffsetDateTime getPayTime() {
        return payTime;
    }

    public void setPayTime(OffsetDateTime payTime) {
        this.payTime = payTime;
    }

    public Integer getPayTracer() {
        return payTracer;
    }

    public void setPayTracer(Integer payTracer) {
        this.payTracer = payTracer;
    }

    public OffsetDateTime getStaTime() {
        return staTime;
    }

    public void setStaTime(OffsetDateTime staTime) {
        this.staTime = staTime;
    }

    public Integer getStaTracer() {
        return staTracer;
    }

    public void setStaTracer(Integer staTracer) {
        this.staTracer = staTracer;
    }

    public OffsetDateTime getSysTime() {
        return sysTime;
    }

    public void setSysTime(OffsetDateTime sysTime) {
        this.sysTime = sysTime;
    }

    public Integer getSysTracer() {
        return sysTracer;
    }

    public void setSysTracer(Integer sysTracer) {
        this.sysTracer = sysTracer;
    }

    public OffsetDateTime getClrTime() {
        return clrTime;
    }

    public void setClrTime(OffsetDateTime clrTime) {
        this.clrTime = clrTime;
    }

    public Integer getClrTracer() {
        return clrTracer;
    }

    public void setClrTracer(Integer clrTracer) {
        this.clrTracer = clrTracer;
    }

    public OffsetDateTime getLastService() {
        return lastService;
    }

    public void setLastService(OffsetDateTime lastService) {
        this.lastService = lastService;
    }

    public Integer getNetSignal() {
        return netSignal;
    }

    public void setNetSignal(Integer netSignal) {
        this.netSignal = netSignal;
    }

    public OffsetDateTime getNetLogin() {
        return netLogin;
    }

    public void setNetLogin(OffsetDateTime netLastLogin) {
        this.netLogin = netLastLogin;
    }

    public NetworkType getNetType() {
        return netType;
    }

    public void setNetType(NetworkType netType) {
        this.netType = netType;
    }

    public OffsetDateTime getPowerTime() {
        return powerTime;
    }

    public void setPowerTime(OffsetDateTime powerTime) {
        this.powerTime = powerTime;
    }

    public Float getPowerVoltage() {
        return powerVoltage;
    }

    public void setPowerVoltage(Float powerVoltage) {
        this.powerVoltage = powerVoltage;
    }

    public Float getPowMcsSol() {
        return powMcsSol;
    }

    public void setPowMcsSol(Float powerIn) {
        this.powMcsSol = powerIn;
    }

    public Float getPowSvenBat() {
        return powSvenBat;
    }

    public void setPowSvenBat(Float powerOut) {
        this.powSvenBat = powerOut;
    }

    public Float getPowSvenIn() {
        return powSvenIn;
    }

    public void setPowSvenIn(Float powSvenIn) {
        this.powSvenIn = powSvenIn;
    }

    public OffsetDateTime getLastContact() {
        return lastContact;
    }

    public void setLastContact(OffsetDateTime lastContact) {
        this.lastContact = lastContact;
    }
}
