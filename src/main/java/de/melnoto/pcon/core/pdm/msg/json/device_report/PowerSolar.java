/*
 * Holds the solar part of the power section: income, voltage, current and brightness under the
 * keys "in", "u", "i" and "bri".
 */
package de.melnoto.pcon.core.pdm.msg.json.device_report;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PowerSolar {

	@JsonProperty("in")
	private Integer income;

	@JsonProperty("u")
	private Float voltage;

	/**
	 * StatisticalValueMili divides the device's integer readings by 1000, e.g. 1500 becomes 1.5;
	 * brightness is stored without scaling.
	 */
	@JsonProperty("i")
	private StatisticalValueMili current;

	@JsonProperty("bri")
	private StatisticalValue<Integer> brightness;

	public Integer getIncome() {
		return income;
	}

	public void setIncome(Integer income) {
		this.income = income;
	}

	public Float getVoltage() {
		return voltage;
	}

	public void setVoltage(Float voltage) {
		this.voltage = voltage;
	}

	public StatisticalValueMili getCurrent() {
		return current;
	}

	public void setCurrent(StatisticalValueMili current) {
		this.current = current;
	}

	public StatisticalValue<Integer> getBrightness() {
		return brightness;
	}

	public void setBrightness(StatisticalValue<Integer> brightness) {
		this.brightness = brightness;
	}

}
