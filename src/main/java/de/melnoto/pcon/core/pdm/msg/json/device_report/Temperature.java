/*
 * Holds the temperature section: the CPU reading, bound by its field name "cpu", and display
 * statistics under "dis".
 */
package de.melnoto.pcon.core.pdm.msg.json.device_report;

import com.fasterxml.jackson.annotation.JsonSetter;

public class Temperature {

	/**
	 * Current CPU temperature in °C
	 */
	private Integer cpu;

	/**
	 * The annotation on the field sets its input key.
	 */
	@JsonSetter("dis")
	private StatisticalValue<Integer> display;

	public Integer getCpu() {
		return cpu;
	}

	public void setCpu(Integer cpu) {
		this.cpu = cpu;
	}

	public StatisticalValue<Integer> getDisplay() {
		return display;
	}

	public void setDisplay(StatisticalValue<Integer> display) {
		this.display = display;
	}
}
