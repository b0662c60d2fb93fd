/*
 * Holds the voltage and time of the latest voltage report as a mutable pair. Both constructors
 * fill absent values with zero volts and AppConst.DEEP_PAST_O.
 */
package de.melnoto.pcon.core.runtime_monitor;

import de.melnoto.pcon.core.consts.AppConst;

import java.time.OffsetDateTime;

/**
 * Acts as a container for all required informations of 
 * the last received report informing about the voltage.
 */
class PowerLastVoltageReport {
	private float voltage;
	private OffsetDateTime lastUpdate;
	
	public PowerLastVoltageReport() {
		this.voltage = 0;
		this.lastUpdate = AppConst.DEEP_PAST_O;
	}
	
	/**
	 * Null arguments fall back to the no-argument defaults, so a missing report reads as one from
	 * the deep past.
	 */
	public PowerLastVoltageReport(Float voltage, OffsetDateTime lastUpdate) {
		if (voltage == null) {
			this.voltage = 0;
		} else {
			this.voltage = voltage;
		}
		if (lastUpdate == null) {
			this.lastUpdate = AppConst.DEEP_PAST_O;
		} else {
			this.lastUpdate = lastUpdate;
		}
	}
	
	public float getVoltage() {
		return voltage;
	}

	public void setVoltage(float voltage) {
		this.voltage = voltage;
	}

	public OffsetDateTime getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(OffsetDateTime time) {
		this.lastUpdate = time;
	}
}
