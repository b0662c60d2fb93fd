package de.melnoto.pcon.core.pdm.msg.json.device_report;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Minimum, average and maximum of a value over the report period, sent as "n", "a" and "x".
 */
public class StatisticalValue<T> {

	@JsonProperty("n")
	private T min;

	@JsonProperty("a")
	private T avg;

	@JsonProperty("x")
	private T max;

	public T getMin() {
		return min;
	}

	public void setMin(T min) {
		this.min = min;
	}

	public T getAvg() {
		return avg;
	}

	public void setAvg(T avg) {
		this.avg = avg;
	}

	public T getMax() {
		return max;
	}

	public void setMax(T max) {
		this.max = max;
	}
}
