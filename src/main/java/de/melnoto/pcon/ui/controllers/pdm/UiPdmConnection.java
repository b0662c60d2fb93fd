/*
 * Holds the network state of one PDM as plain nullable fields, each with a getter and a setter;
 * nothing here computes or checks a value, so whatever a caller sets is exactly what a reader gets
 * back.
 */
package de.melnoto.pcon.ui.controllers.pdm;

import de.melnoto.pcon.model.NetworkType;

import java.time.LocalDateTime;

/**
 * Network state of a PDM. The ages keepAlive, payment, status and service are whole minutes since
 * the last event. Every field stays null until its setter is called.
 */
class UiPdmConnection {

    private Integer signal;

    private NetworkType networkMode;

    private LocalDateTime networkLogin;

    /**
     * The ages are boxed Integers, so a missing value stays distinct from 0 minutes; a caller that
     * unboxes one to int without a null check gets a NullPointerException.
     */
    private Integer keepAlive;

    private Integer payment;

    private Integer status;

    private Integer service;

    public UiPdmConnection() {
    }

    /**
     * Returned as stored, and null when setSignal was never called or was given null.
     */
    public Integer getSignal() {
        return signal;
    }

    public void setSignal(Integer signal) {
        this.signal = signal;
    }

    public NetworkType getNetworkMode() {
        return networkMode;
    }

    public void setNetworkMode(NetworkType networkMode) {
        this.networkMode = networkMode;
    }

    public LocalDateTime getNetworkLogin() {
        return networkLogin;
    }

    public void setNetworkLogin(LocalDateTime networkLogin) {
        this.networkLogin = networkLogin;
    }

    public Integer getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(Integer keepAlive) {
        this.keepAlive = keepAlive;
    }

    public Integer getPayment() {
        return payment;
    }

    public void setPayment(Integer payment) {
        this.payment = payment;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getService() {
        return service;
    }

    public void setService(Integer service) {
        this.service = service;
    }
}
