/*
 * Holds the battery part of the power section: voltage statistics read from "u" as float values.
 */
package de.melnoto.pcon.core.pdm.msg.json.device_report;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PowerBattery {

	@JsonProperty("u")
	private StatisticalValue<Float> voltage;

	public StatisticalValue<Float> getVoltage() {
		return voltage;
	}

	public void setVoltage(StatisticalValue<Float> voltage) {
		this.voltage = voltage;
	}
}
