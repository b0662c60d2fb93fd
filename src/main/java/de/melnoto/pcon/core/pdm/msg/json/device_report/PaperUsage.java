package de.melnoto.pcon.core.pdm.msg.json.device_report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class PaperUsage {

	/**
	 * How many tickets did we save (in total)
	 */
	@JsonProperty("cnt")
	private int ticketsTotal;

	/**
	 * How much paper was used last hour
	 * <p>
	 * Property "len, last" is in mm.
	 * </p>
	 */
	@JsonIgnore
	private double used;

	/**
	 * How much paper was used in total
	 * <p>
	 * Property "len, tot" is in mm.
	 * </p>
	 */
	@JsonIgnore
	private double usedTotal;

	public int getTicketsTotal() {
		return ticketsTotal;
	}

	public void setTicketsTotal(int count) {
		this.ticketsTotal = count;
	}

	public double getUsed() {
		return used;
	}

	public void setUsed(double used) {
		this.used = used;
	}

	public double getUsedTotal() {
		return usedTotal;
	}

	public void setUsedTotal(double usedTotal) {
		this.usedTotal = usedTotal;
	}

	@JsonProperty("len")
	private void unpackNested(Map<String, Object> length) {
		// Both keys must be present as JSON integers; a missing key fails on unboxing and a
		// fractional one fails the Integer cast.
		used = (Integer) length.get("last") / 1000.0;
		usedTotal = (Integer) length.get("tot") / 1000.0;
	}

}
