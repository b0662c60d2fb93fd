/*
 * Groups the power section of a device report: counters under "sven", solar readings under "sol"
 * and battery readings under "bat", each built into its own class.
 */
package de.melnoto.pcon.core.pdm.msg.json.device_report;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Power {

	/**
	 * PowerCouner has no key annotations, so its keys are "bat" and "sol".
	 */
	@JsonProperty("sven")
	private PowerCouner powerCounter;

	@JsonProperty("sol")
	private PowerSolar solar;

	@JsonProperty("bat")
	private PowerBattery battery;

	public PowerSolar getSolar() {
		return solar;
	}

	public void setSolar(PowerSolar solar) {
		this.solar = solar;
	}

	public PowerBattery getBattery() {
		return battery;
	}

	public void setBattery(PowerBattery battery) {
		this.battery = battery;
	}

	public PowerCouner getPowerCounter() {
		return powerCounter;
	}

	public void setPowerCounter(PowerCouner powerCounter) {
		this.powerCounter = powerCounter;
	}

}
